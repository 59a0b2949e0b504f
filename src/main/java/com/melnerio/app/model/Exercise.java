/*
 * Serializable model that Jackson fills from an exercise JSON object, mapping snake_case keys to
 * fields through @JsonProperty. Nested static classes follow the nested JSON: media holds an image
 * at three sizes and a video embed, instructions hold text values, and each input carries allowed
 * units, bounds, options and display settings. Only getters are exposed, and list getters return
 * the stored lists themselves, not copies.
 */
package com.melnerio.app.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;

public class Exercise implements Serializable {

	private static final long serialVersionUID = 5759688583748852465L;
	
	@JsonProperty("inputs")
	private ArrayList<Input> inputs;

	@JsonProperty("instructions")
	private ArrayList<Instructions> instructions;

	@JsonProperty("aliases")
	private ArrayList<String> aliases;

	/**
	 * Primitive fields stay 0 or false when their key is absent, so a missing id or flag reads the
	 * same as an explicit zero or false.
	 */
	@JsonProperty("id")
	private int id;

	@JsonProperty("is_popular")
	private boolean isPopular;

	@JsonProperty("is_hidden")
	private boolean isHidden;

	@JsonProperty("media")
	private Media media;

	@JsonProperty("name")
	private String name;

	/**
	 * List getters return null when the key was absent; a caller who changes a returned list
	 * changes this object.
	 */
	public ArrayList<String> getAliases() {

		return aliases;
	}

	public int getId() {

		return id;
	}

	public ArrayList<Input> getInputs() {

		return inputs;
	}

	public ArrayList<Instructions> getInstructions() {

		return instructions;
	}

	public boolean isPopular() {

		return isPopular;
	}

	public boolean isHidden() {

		return isHidden;
	}

	public Media getMedia() {

		return media;
	}

	public String getName() {

		return name;
	}

	/**
	 * Groups an optional image and an optional video; either is null when its key is absent.
	 */
	public static class Media implements Serializable {

		private static final long serialVersionUID = -5215453143756783655L;
		
		@JsonProperty("image")
		private Image image;

		/**
		 * Each size comes as a URL string and a hash string: thumb, medium and full.
		 */
		public static class Image implements Serializable {
			
			private static final long serialVersionUID = -7681869318266866752L;

			@JsonProperty("image_thumb_hash")
			private String imageThumbHash;

			@JsonProperty("image_thumb_url")
			private String imageThumbUrl;

			@JsonProperty("image_medium_hash")
			private String imageMediumHash;

			@JsonProperty("image_medium_url")
			private String imageMediumUrl;

			@JsonProperty("image_full_hash")
			private String imageFullHash;

			@JsonProperty("image_full_url")
			private String imageFullUrl;

			public String getImageThumbHash() {
				return imageThumbHash;
			}

			public String getImageThumbUrl() {
				return imageThumbUrl;
			}

			public String getImageMediumHash() {
				return imageMediumHash;
			}

			public String getImageMediumUrl() {
				return imageMediumUrl;
			}

			public String getImageFullHash() {
				return imageFullHash;
			}

			public String getImageFullUrl() {
				return imageFullUrl;
			}
		}

		@JsonProperty("video")
		private Video video;

		public static class Video implements Serializable {

			private static final long serialVersionUID = 8840304805069899782L;
			
			@JsonProperty("youtube_embed")
			private String youtubeEmbed;

			public String getYoutubeEmbed() {
				return youtubeEmbed;
			}
		}

		public Image getImage() {
			return image;
		}

		public Video getVideo() {
			return video;
		}
	}

	/**
	 * One text value per instruction; the list keeps the order of the JSON array.
	 */
	public static class Instructions implements Serializable {

		private static final long serialVersionUID = -1118301953855838289L;
		
		@JsonProperty("value")
		private String value;

		public String getValue() {
			return value;
		}
	}

	public static class Input implements Serializable {
		private static final long serialVersionUID = 6183510010061591203L;

		/**
		 * A unit the input accepts, with its numeric conversion factor held as a double.
		 */
		public static class AllowedUnit implements Serializable {
			
			private static final long serialVersionUID = 7963208713190002571L;
			
			@JsonProperty("conversion_factor")
			private double conversionFactor;
			@JsonProperty("name")
			private String name;

			public double getConversionFactor() {
				return conversionFactor;
			}

			public String getName() {
				return name;
			}
		}

		@JsonProperty("allowed_units")
		private ArrayList<AllowedUnit> allowedUnits;

		@JsonProperty("metric_unit")
		private String metric_unit;

		public String getMetricUnit() {
			return metric_unit;
		}

		@JsonProperty("imperial_unit")
		private String imperial_unit;

		public String getImperialUnit() {
			return imperial_unit;
		}

		/**
		 * The lower bound reads the JSON key minumum exactly as spelled here; both bounds stay 0
		 * when their key is absent.
		 */
		public static class Bounds implements Serializable {

			private static final long serialVersionUID = 5064970694971107093L;
			
			@JsonProperty("maximum")
			private float maximum;
			@JsonProperty("minumum")
			private float minumum;

			public float getMaximum() {
				return maximum;
			}

			public float getMinumum() {
				return minumum;
			}
		}

		@JsonProperty("bounds")
		private Bounds bounds;

		@JsonProperty("display_name")
		private String displayName;

		@JsonProperty("hidden_by_default")
		private boolean hiddenByDefault;

		@JsonProperty("id")
		private int id;

		/**
		 * Stored as given; nothing in this class orders the inputs list by it.
		 */
		@JsonProperty("input_ordinal")
		private int inputOrdinal;

		/**
		 * One allowed choice for the input, held as a string value.
		 */
		public static class Option implements Serializable {

			private static final long serialVersionUID = -7363700725372181197L;
			
			@JsonProperty("value")
			private String value;

			public String getValue() {
				return value;
			}
		}

		@JsonProperty("options")
		private ArrayList<Option> options;

		/**
		 * The type is kept as a raw string; it is not mapped to any fixed set of values here.
		 */
		@JsonProperty("type")
		private String type;

		public ArrayList<AllowedUnit> getAllowedUnits() {
			return allowedUnits;
		}

		public Bounds getBounds() {
			return bounds;
		}

		public String getDisplayName() {
			return displayName;
		}

		public boolean isHiddenByDefault() {
			return hiddenByDefault;
		}

		public int getId() {
			return id;
		}

		public int getInputOrdinal() {
			return inputOrdinal;
		}

		public ArrayList<Option> getOptions() {
			return options;
		}

		public String getType() {
			return type;
		}
	}
}
