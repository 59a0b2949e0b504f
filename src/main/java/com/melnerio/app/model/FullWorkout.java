/*
 * Models a workout that Jackson maps to and from JSON, and that can also be Java-serialized. The
 * workout holds a root WorkoutGroup whose children list mixes group nodes and exercise nodes, each
 * tagged by a type string. getGroups and getExercises lazily split that list into typed wrappers.
 * getAllGroups, getAllEHolders and getSetDescriptions walk from the root and its direct child
 * groups down to sets and their inputs. An integer submitted state records whether the workout has
 * been sent to the server, and Sponsorship records can be built either from JSON or from a
 * database Cursor row.
 */
package com.melnerio.app.model;

import android.database.Cursor;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnerio.app.utils.StringHelper;
import com.melnerio.app.utils.TimeHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FullWorkout implements Serializable {
	private static final long serialVersionUID = -1001913306915131596L;

    /**
     * One measured value of a set. type is matched against the TYPE_ constants by the is* checks.
     * NON_NULL drops null fields such as id when writing, but value is a primitive float and so is
     * always written.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
	public static class WorkoutSetInput implements Serializable {
		private static final long serialVersionUID = 1104064345068669057L;
		public static final String TYPE_OPTION = "options";
		public static final String TYPE_TIME = "time";
		public static final String TYPE_DISTANCE = "distance";
		public static final String TYPE_WEIGHTASSIST = "weightassist";
		public static final String TYPE_PACE = "pace";
		public static final String TYPE_WEIGHT = "weight";
		@JsonProperty("id")
		private Long id;
		@JsonProperty("type")
		private String type;
		@JsonProperty("unit")
		private String unit;
		/**
		 * The JSON key is assist_type, not option; getOption returns it.
		 */
		@JsonProperty("assist_type")
		private String option;
		@JsonProperty("value")
		private float value;
		
		/**
		 * Not part of JSON, so a deserialized input keeps unitId 0 until setUnitId is called.
		 */
		@JsonIgnore
		private int unitId;
		@JsonProperty("input_ordinal")
		private int inputOrdinal;
				
		public WorkoutSetInput() {}
		
		public WorkoutSetInput(Long id, String type, String unit, 
				String option, int unitId, float value, int inputOrdinal) {
			this.id = id;
			this.type = type;
			this.unit = unit;
			this.option = option;
			this.value = value;
			
			this.unitId = unitId;
			this.inputOrdinal = inputOrdinal;

		}

		public Long getId() {
			return id;
		}
		
		public void setInputId(long inputId) {
			id = inputId;
		}

		public String getType() {
			return type;
		}

		public String getUnit() {
			return unit;
		}

		public String getOption() {
			return option;		
		}

		public void setUnitId(int unitId) {
			this.unitId = unitId;
		}

		public int getUnitId() {
			return unitId;
		}

		public float getValue() {
			return value;
		}

		public void setValue(float value) {
			this.value = value;
		}

		@JsonIgnore
		public int getInputOrdinal() {
			return inputOrdinal;
		}
		
		/**
		 * The constant is the receiver of equals, so a null type gives false instead of throwing.
		 */
		@JsonIgnore
		public boolean isOption() {
			return TYPE_OPTION.equals(type);
		}
		
		@JsonIgnore
		public boolean isTime() {
			return TYPE_TIME.equals(type);
		}
		
		@JsonIgnore
		public boolean isWeightAssist() {
			return TYPE_WEIGHTASSIST.equals(type);
		}
	}
	
    /**
     * One set of an exercise. Only inputs is written out. id, description_string,
     * is_personal_record and points are ignored on the field and getter but have annotated
     * setters, so Jackson reads them from JSON without writing them back.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
	public static class WorkoutSet implements Serializable {
		private static final long serialVersionUID = 3563129797532267155L;
		@JsonIgnore
		private long id;
		@JsonIgnore
		private String descriptionString;
		@JsonIgnore
		private boolean isPersonalRecord;
		@JsonProperty("inputs")
		private ArrayList<WorkoutSetInput> inputs;
		@JsonIgnore
		private int points;
		
		public WorkoutSet() {}
		
		/**
		 * id and points are unboxed into primitives, so passing null for either throws
		 * NullPointerException.
		 */
		public WorkoutSet(Long id, String description, boolean isPersonalRecord, Integer points, ArrayList<WorkoutSetInput> inputs) {
			this.id = id;
			this.descriptionString = description;
			this.isPersonalRecord = isPersonalRecord;
			this.inputs = inputs;
					
			this.points = points;

		}
		
		@JsonProperty("description_string")
		protected void setDescriptionString(String descriptionString) {
			this.descriptionString = descriptionString;
		}
		
		@JsonIgnore
		public String getDescription() {
			return descriptionString;
		}
		
		@JsonProperty("id")
		protected void setId(long id) {
			this.id = id;
		}

		/**
		 * Boxes the primitive field, so this never returns null; an id that was never set comes
		 * back as 0.
		 */
		@JsonIgnore
		public Long getId() {
			return id;
		}

		@JsonProperty("is_personal_record")
		public void setIsPersonalRecord(boolean isPersonalRecord) {
			this.isPersonalRecord = isPersonalRecord;
		}
		
		@JsonIgnore
		public boolean isPersonalRecord() {
			return isPersonalRecord;
		}
		
		@JsonProperty("points")
		protected void setPoints(int points) {
			this.points = points;
		}
		
		@JsonIgnore
		public int getPoints() {
			return points;
		}

		public ArrayList<WorkoutSetInput> getInputs() {
			return inputs;
		}
	}
	
    /**
     * An exercise with its sets. The image and video fields are ignored by Jackson and are filled
     * only through setUrls.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
	public static class WorkoutExercise implements Serializable {
		private static final long serialVersionUID = -332661280866998605L;
		@JsonProperty("exercise_id")
		private Long exerciseId;
		@JsonProperty("name")
		private String name;
		@JsonProperty("notes")
		private String notes;
		@JsonProperty("sets")
		private ArrayList<WorkoutSet> sets;

		@JsonIgnore
		String imageFull;
		@JsonIgnore
		String imageMed;
		@JsonIgnore
		String imageThumb;
		@JsonIgnore
		String youtube;
		
		public WorkoutExercise() {}
		
		/**
		 * Stores the given sets list itself, and getSets returns that same list, so changes made
		 * through either reference are shared.
		 */
		public WorkoutExercise(Long exerciseId, String exerciseName, String notes, ArrayList<WorkoutSet> sets) {
			this.exerciseId = exerciseId;
			this.name = exerciseName;
			this.notes = notes;			
			this.sets = sets;
		}

		public String getName() {
			return name;
		}
		
		public String getNotes() {
			return notes;
		}

		public Long getExerciseId() {
			return exerciseId;
		}

		public ArrayList<WorkoutSet> getSets() {
			return sets;
		}
		
		public void setUrls(String imageFull, String imageMed, String imageThumb, String youtube) {
			this.imageFull = imageFull;
			this.imageMed = imageMed;
			this.imageThumb = imageThumb;
			this.youtube = youtube;
		}

		public String getImageFull() {
			return imageFull;
		}

		public String getImageMed() {
			return imageMed;
		}

		public String getImageThumb() {
			return imageThumb;
		}
		
		public String getYoutube() {
			return youtube;
		}
	}
	
    /**
     * Node shape of the JSON group tree. Children are read as plain WorkoutGroupBase, so typed
     * views come from wrapping them: WorkoutGroup copies id, name, type and children, and
     * WorkoutExerciseHolder copies id, type and exercise.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
	public static class WorkoutGroupBase implements Serializable {
		private static final long serialVersionUID = 5033075932123756688L;
		public static final String TYPE_GROUP = "group";
		public static final String TYPE_EXERCISE = "exercise";

		@JsonProperty("id")
		protected long id;
		
		@JsonProperty("name")
		protected String name;
		@JsonProperty("type")
		protected String type;

		@JsonProperty("exercise")
		protected WorkoutExercise exercise;

		@JsonProperty("children")
		protected ArrayList<WorkoutGroupBase> children;
        /**
         * Not serialized. getGroupRoot sets it to true on the workout's root each time the root is
         * fetched.
         */
        @JsonIgnore
		private boolean isRoot;

        @JsonIgnore
        public boolean isRoot() {
            return isRoot;
        }

        public void setRoot(boolean root) {
            isRoot = root;
        }

        @JsonIgnore
		protected long getId() {
			return id;
		}
		
		protected String getName() {
			return name;
		}
		
		protected String getType() {
			return type;
		}
		
		protected WorkoutExercise getExercise() {
			return exercise;
		}
		
		protected ArrayList<WorkoutGroupBase> getChildren() {
			return children;
		}
	}
	
    /**
     * Typed view of a group node. It splits children into child groups and exercise holders on
     * first request and caches both lists.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
	public static class WorkoutGroup extends WorkoutGroupBase {
		private static final long serialVersionUID = 3183065743637528677L;
		/**
		 * Both caches stay null while children is null, and once built they are reused without
		 * being rebuilt.
		 */
		private ArrayList<WorkoutExerciseHolder> workoutExercises;
		private ArrayList<WorkoutGroup> workoutGroups;
		
		public WorkoutGroup() {}

		/**
		 * children stays null here, so getGroups and getExercises return null until addChildren is
		 * called.
		 */
		public WorkoutGroup(boolean isRoot, Long id, String name, String type) {
            setRoot(isRoot);
			this.id = id;
			this.name = name;
			this.type = type;
		}
		
		/**
		 * Copies references, so the wrapper shares the source node's children list; the source's
		 * exercise is not copied.
		 */
		public WorkoutGroup(WorkoutGroupBase workout) {
			id = workout.getId();
			name = workout.getName();
			type = workout.getType();
			children = workout.getChildren();
		}
		
		/**
		 * Lists already cached by getGroups or getExercises are not rebuilt, so children added
		 * after those calls do not appear in them.
		 */
		public void addChildren(ArrayList<WorkoutGroupBase> childList) {
			if (children == null) {
				children = new ArrayList<FullWorkout.WorkoutGroupBase>();
			}
			children.addAll(childList);
		}
		
		public long getId() {
			return id;
		}
		
		public String getName() {
			return name;
		}
		
		public String getType() {
			return type;
		}
		
		/**
		 * Example: children [group A, exercise X, group B] gives [wrap of A, wrap of B], and each
		 * wrap uses its source's own children. A node whose type is neither constant lands in
		 * neither list.
		 */
		public ArrayList<WorkoutGroup> getGroups() {
			if (workoutGroups == null && children != null) {
				workoutGroups = new ArrayList<WorkoutGroup>();
				for (WorkoutGroupBase b : children) {
					if (TYPE_GROUP.equals(b.type)) {
						workoutGroups.add(new WorkoutGroup(b));
					}
				}
			}
			return workoutGroups;
		}

		/**
		 * Using the same children [group A, exercise X, group B], this gives [holder of X].
		 */
		public ArrayList<WorkoutExerciseHolder> getExercises() {
			if (workoutExercises == null && children != null) {
				workoutExercises = new ArrayList<WorkoutExerciseHolder>();
				for (WorkoutGroupBase w : children) {
					if (TYPE_EXERCISE.equals(w.type)) {
						workoutExercises.add(new WorkoutExerciseHolder(w));
					}
				}
			}
			return workoutExercises;
		}
		public void setName(String newName) {
            name = newName;
        }
        public void setId(long newId) {
            id = newId;
        }

	}
	
    /**
     * Typed view of an exercise node. Its copy constructor takes id, type and exercise but not
     * name or children.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
	public static class WorkoutExerciseHolder extends WorkoutGroupBase {
		private static final long serialVersionUID = -3962765458935362847L;
		
		public WorkoutExerciseHolder() {}
		
		/**
		 * Forces type to TYPE_EXERCISE, so getExercises on a parent group will pick this node.
		 */
		public WorkoutExerciseHolder(Long id, WorkoutExercise exercise) {
			this.id = id;
			this.type = TYPE_EXERCISE;
			this.exercise = exercise;
		}
		
		public WorkoutExerciseHolder(WorkoutGroupBase workout) {
			id = workout.id;
			type = workout.type;
			exercise = workout.exercise;	
		}

		
		public long getId() {
			return id;
		}
		
		public String getType() {
			return type;
		}
		
		public WorkoutExercise getExercise() {
			return exercise;
		}
        public void setId(long newId) {
            id = newId;
        }
	}
	
    /**
     * toString returns the lower-case value ("workout" or "routine"), while name() still returns
     * the upper-case constant name.
     */
    public enum WorkoutType {
        WORKOUT("workout"),
        ROUTINE("routine");
        private String value;

        private WorkoutType(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }


    }
	
	/**
	 * Stored as strings. setUpdatedTimestamp converts a long into this string through
	 * TimeHelper.getServerTime.
	 */
	@JsonProperty("workout_timestamp")
	private String workoutTimestamp;
    @JsonProperty("updated_timestamp")
    private String updatedTimestamp;

    @JsonProperty("points")
	private int points;
    private long id;
    @JsonProperty("prop_count")
    private int propCount;

    @JsonProperty("comment_count")
	private int commentCount;

    @JsonProperty("root_group")
	private WorkoutGroup rootGroup;
    /**
     * Ignored on the field, but the annotated setAwards lets Jackson read awards from JSON.
     */
    @JsonIgnore
    private Awards awards;
    @JsonIgnore
    private boolean isSponsored;

    @JsonIgnore
    private String name;
    /**
     * Not part of JSON; it is set only through setType.
     */
    @JsonIgnore
    private WorkoutType type;

    // 0 = integer value unused
    // 1 = "has not been submitted to server"
    // 2 = "has been submitted to server"
    // 3 = "server version exists but there are changes"
    @JsonIgnore
    private int submitted = 0;

    /**
     * The NON_EMPTY rule leaves this out of JSON output when it is null.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private Sponsorship sponsorship;
    /**
     * Left out when null or empty. It is created on first use by addSponsorship, or assigned by
     * the constructor.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private ArrayList<Sponsorship> sponsorships;

    /**
     * True for states 2 and 3, which are the states where a server version exists. States 0 and 1
     * give false.
     */
    @JsonIgnore
    public boolean hasBeenSubmitted() {
      return submitted >= 2;
    }

    @JsonIgnore
    public boolean needsUpdating() {
      return this.submitted == 3;
    }

    @JsonIgnore
    public boolean scheduledToSubmit() {
      return this.submitted == 1;
    }

	public FullWorkout() {}
	/**
	 * id, points and submitted are unboxed, so null in any of them throws NullPointerException.
	 * rootGroup is stored without calling setId, so its id is not aligned with the workout id
	 * here.
	 */
	public FullWorkout(Long id, String name, Awards awards, WorkoutGroup rootGroup, Integer points, Integer submitted, String workoutTimeStamp, String updatedTimestamp, ArrayList<Sponsorship> sponsorships, Sponsorship routineSponsorship) {
		this.id = id;
		this.name = name;
		this.awards = awards;
		this.rootGroup = rootGroup;
		this.points = points;
		this.submitted = submitted;
		this.workoutTimestamp = workoutTimeStamp;
        this.updatedTimestamp = updatedTimestamp;
        this.sponsorships = sponsorships;
        this.sponsorship = routineSponsorship;
	}

    public boolean isSponsored() {
        return isSponsored;
    }

    public Sponsorship getSponsorship() {
        return sponsorship;
    }

    public void addSponsorship(Sponsorship newSponsorship) {
        if (sponsorships == null) {
            sponsorships = new ArrayList<Sponsorship>();
        }
        sponsorships.add(newSponsorship);
    }

    @JsonProperty("is_sponsored")
    private void setIsSponsored(boolean isSponsored) {
        this.isSponsored = isSponsored;
    }

    /**
     * Keeps the root group's id equal to the workout id when rootGroup is set.
     */
    public void setId(long id) {
        this.id = id;
        // Goes through getGroupRoot, which also marks the root. When Jackson reads JSON it calls
        // this setter as it meets the id key, so if root_group appears later in the JSON, the root
        // keeps its own id.
        if (rootGroup != null) getGroupRoot().setId(id);
    }

    @JsonIgnore
    public WorkoutType getType() {
        return type;
    }

    public void setType(WorkoutType type) {
        this.type = type;
    }

    @JsonProperty("awards")
    protected void setAwards(Awards awards) {
        this.awards = awards;
    }

	public Long getId() {
		return id;
	}
	
    @JsonIgnore
	public Integer getPoints() {
		return points;
	}
	
	public void setUpdatedTimestamp(long updatedTimestamp) {
		this.updatedTimestamp = TimeHelper.getServerTime(updatedTimestamp);
	}
	
	public String getUpdatedTimestamp() {
		return updatedTimestamp;
	}
	
	public String getWorkoutTimestamp() {
		return workoutTimestamp;
	}
	
	public void setSubmitted(int submitted) {
		this.submitted = submitted;
	}
	
	public int getSubmitted() {
		return submitted;
	}

	public Integer getCommentCount() {
		return commentCount;
	}

	public Integer getPropCount() {
		return propCount;
	}
	
	/**
	 * Marks the root on every call. Roots that came from JSON or from a constructor therefore
	 * report isRoot true once they are fetched through here.
	 */
	public WorkoutGroup getGroupRoot() {
		if (rootGroup != null) rootGroup.setRoot(true);
		return rootGroup;
	}

    public String getWorkoutName() {
        // A non-empty name wins; otherwise the root group's name is used. For example, name ""
        // with a root named "Leg Day" gives "Leg Day". A null rootGroup combined with an empty
        // name throws.
        return !StringHelper.isNullOrEmpty(name) ? name : rootGroup.getName();
    }

    public void setWorkoutName(String newName) {
        // Keeps both names equal; this requires a non-null rootGroup.
        name = newName;
        rootGroup.setName(newName);
    }

    public Awards getAwards() {
        return awards;
    }

	/**
	 * Only the root's direct child groups, then the root itself last. Groups nested deeper are not
	 * included. A root without children gives the root alone.
	 */
	@JsonIgnore
	public ArrayList<WorkoutGroup> getAllGroups() {
		// Throws NullPointerException if the workout has no root group.
		ArrayList<WorkoutGroup> children = this.getGroupRoot().getGroups();
		// Copies the cached list, so adding the root next does not alter the list that getGroups
		// keeps.
		ArrayList<WorkoutGroup> results = children != null ? new ArrayList<FullWorkout.WorkoutGroup>(children) : new ArrayList<FullWorkout.WorkoutGroup>();
		results.add(this.getGroupRoot());
		return results;
	}
	
	/**
	 * Groups without children are skipped.
	 */
	@JsonIgnore
	public ArrayList<WorkoutExerciseHolder> getAllEHolders() {
		ArrayList<WorkoutExerciseHolder> results = new ArrayList<FullWorkout.WorkoutExerciseHolder>();
		for (WorkoutGroup group : this.getAllGroups()) {
			// getExercises returns null only when a group has no children list. A group whose
			// children are all groups gives an empty list instead. Results follow getAllGroups
			// order, so the root's exercises come last.
			if (group.getExercises() == null) continue;
			for (WorkoutExerciseHolder eHolder : group.getExercises()) {
				results.add(eHolder);
			}
		}
		return results;
	}
	
	@JsonIgnore
	public Map<Long, String> getSetDescriptions() {
		HashMap<Long, String> results = new HashMap<Long, String>();
		for (WorkoutExerciseHolder eholder : this.getAllEHolders()) {
			for (WorkoutSet set : eholder.getExercise().getSets()) {
				results.put(set.getId(), set.getDescription());
			}			
		}
		return results;
	}

    /**
     * Creator of a routine. Any JSON key not matched to a property goes to handleUnknown, which
     * only logs it. The Cursor constructor of Sponsorship fills the private fields directly.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class RoutineCreator implements Serializable {
        private static final long serialVersionUID = 1L;

        private long id;
        private String name;

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        @JsonAnySetter
        public void handleUnknown(String key, Object value) {
            Log.w("RoutineCreator", "handleUnknown: " + key + " = " + value);

        }
    }

    /**
     * Group tied to a routine. user_is_member maps to isUserMember, and unmatched JSON keys are
     * only logged.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class RoutineAssociatedGroup implements Serializable {
        private static final long serialVersionUID = 1L;

        private long id;
        private String name;

        @JsonProperty("user_is_member")
        private boolean isUserMember;

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        @JsonIgnore
        public boolean isUserMember() {
            return isUserMember;
        }

        @JsonAnySetter
        public void handleUnknown(String key, Object value) {
            Log.w("RoutineAssociatedGroup", "handleUnknown: " + key + " = " + value);
        }
    }

    /**
     * Sponsorship of a routine, read from JSON or from a database row. Unmatched JSON keys are
     * only logged.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Sponsorship implements Serializable {
        private static final long serialVersionUID = 1L;

        private long id;
        private RoutineCreator creator;
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        @JsonProperty("associated_group")
        private RoutineAssociatedGroup associatedGroup;

        @JsonProperty("routine_id")
        private long routineId;

        private String title;
        private String description;

        public Sponsorship() {}

        /**
         * Expects the cursor to be positioned on a row that has all the named columns.
         */
        public Sponsorship(Cursor c) {
            id = c.getLong(c.getColumnIndex("SponsorshipId"));
            routineId = c.getLong(c.getColumnIndex("RoutineId"));
            title = c.getString(c.getColumnIndex("Title"));
            description = c.getString(c.getColumnIndex("Description"));

            //If CreatorId is valid then parse
            if(c.getDouble(c.getColumnIndex("CreatorId")) > 0){
                creator = new RoutineCreator();
                creator.id = c.getLong(c.getColumnIndex("CreatorId"));
                creator.name = c.getString(c.getColumnIndex("CreatorName"));
            }

            //If AssociatedGroupId is valid then parse
            if(c.getDouble(c.getColumnIndex("AssociatedGroupId")) > 0){
                associatedGroup = new RoutineAssociatedGroup();
                associatedGroup.id = c.getLong(c.getColumnIndex("AssociatedGroupId"));
                associatedGroup.name = c.getString(c.getColumnIndex("AssociatedGroupName"));
                // Any non-zero integer is read as true.
                associatedGroup.isUserMember = c.getInt(c.getColumnIndex("AssociatedGroupUserIsMember")) == 0? false :true;
            }
        }

        public long getId() {
            return id;
        }

        public long getRoutineId() {
            return routineId;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public RoutineCreator getCreator() {
            return creator;
        }

        public RoutineAssociatedGroup getAssociatedGroup() {
            return associatedGroup;
        }

        @JsonAnySetter
        public void handleUnknown(String key, Object value) {
            Log.w("RoutineSponsorship", "handleUnknown: " + key + " = " + value);
        }
    }
}
