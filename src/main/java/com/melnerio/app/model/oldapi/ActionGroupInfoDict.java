/*
 * Holds one activity-feed entry (its users, optional group, media, actions, comments, props and
 * mentions), built either from a JSON node or from a Parcel, and written back to a Parcel in the
 * same field order the Parcel constructor reads. getDisplayText turns the entry into a styled
 * SpannableString. It builds a sentence prefix from whichever users and group are set and appends
 * the status or a generated line for workout, level, badge or quest events. It then colours, and
 * sometimes makes clickable, the names it inserted by finding them again in the built string. Web
 * and email links found by Linkify are finally swapped for app-specific spans. The JSON
 * constructor strips HTML from the status and may take a group id from it, which the display code
 * later uses.
 */
package com.melnerio.app.model.oldapi;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnerio.app.Constants;
import com.melnerio.app.R;
import com.melnerio.app.ui.ClickableGroupSpan;
import com.melnerio.app.ui.ClickableUsernameSpan;
import com.melnerio.app.ui.StreamURLSpan;
import com.melnerio.app.ui.StreamWebViewURLSpan;
import com.melnerio.app.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActionGroupInfoDict implements Parcelable {
	public boolean nsfw = false;
	public String status;
	/**
	 * Parsed as UTC by the JSON constructor; parcelled as epoch milliseconds, with null written as
	 * 0.
	 */
	public Date original_time;
	public Constants.ActionGroupType type;
	public long linked_id;
	public UserInfoDict linked_user;
	public long id;
	public Date updated_time;
	public GroupInfoDict group;
	public boolean allow_share;
	public String name;
	public boolean share_fito;
	public int points;
	/**
	 * When both are set and their ids differ, getDisplayText renders the entry as post_user
	 * addressing user.
	 */
	public UserInfoDict post_user, user;
	public EmbeddedMediaInfo embedded_media;
	public ArrayList<ActionHistoryInfoDict> actions;
	public ArrayList<CommentInfoDict> comments;
	public ArrayList<PropInfoDict> props;
	public ArrayList<AtMentionDict> at_mentions;

	/**
	 * Precedence is linked_user, then post_user, then user; null comes back only when all three
	 * are null.
	 */
	public UserInfoDict getActingUser() {
		if (linked_user != null)
			return linked_user;
		
		if (post_user != null)
			return post_user;
		
		return user;
	}
	
	/**
	 * Only props and comments count; a null list adds zero, so 3 props and null comments give 3.
	 */
	public int getNumberOfInteractions() {
		int numInteractions = 0;
		
		if (props != null)
			numInteractions += props.size();
		
		if (comments != null)
			numInteractions += comments.size();
		
		return numInteractions;
	}
	
	public SpannableString getDisplayText(Context ctx) {
		String prefix;
		if (linked_user != null) {
			prefix = linked_user.username + " shared via " + post_user.username + " ";
		} else {
			// A post aimed at another user, e.g. "alice said to @bob ".
			if (post_user != null && user.id != post_user.id) {
				prefix = post_user.username + " said to @" + user.username + " ";
			} else {
				// Group posts whose status is a join notice fall through to the plain prefix, so
				// the status reads as "bob just joined the ... group!".
				if (group != null && (status == null || status.contains("just joined the") == false)) {
					prefix = (post_user != null ? post_user : user).username + " posted in " + group.name + " ";
				} else {
					prefix = post_user != null ? post_user.username + " " : user.username + " ";
				}
			}
		}
		String ap_string = prefix;
		if (status != null) {
			if (embedded_media != null) {
				// Pattern.quote makes the media URL match literally, so its dots and question
				// marks are not treated as regex syntax.
				String embQuote = Pattern.quote(embedded_media.original);
				// Removes the media URL together with any query string, extra & parameters,
				// fragment and one following tab or space.
				String stat = status.replaceAll(embQuote + "(\\?\\S+)?(\\&\\S*)?(\\#\\S*)?[[\t ]]?", "");
				// Runs only when the removal leaves the text starting with a blank line;
				// String.replace then removes every "\n\n" in it, not just the leading one.
				if (stat.indexOf("\n\n") == 0)
					stat = stat.replace("\n\n", "");
				
				ap_string += stat;
			}
			else
				ap_string += this.status;
			
			if (ap_string.endsWith("\n\n"))
				ap_string = ap_string.substring(0, ap_string.length() - 2);
			
			// Also drops the trailing space of the prefix when the remaining status is empty.
			ap_string = ap_string.trim();
		}
		else if (type == Constants.ActionGroupType.WORKOUT)
		{
			// Example: "bob earned 40 points".
			ap_string += "earned " + points + " points";
		}
		else if (type == Constants.ActionGroupType.LEVELUP && actions.size() == 1)
		{
			ap_string += "is now Level " + actions.get(0).new_level + "!";
		}
		else if (type == Constants.ActionGroupType.BADGECOMPLETE && actions.size() == 1)
		{
			ap_string += 	"unlocked the " + actions.get(0).new_badge.name + " Badge";
		}
		else if (type == Constants.ActionGroupType.QUESTCOMPLETE && actions.size() == 1)
		{
			ap_string +=	"earned " + actions.get(0).new_quest.points +
							" points completing the " + actions.get(0).new_quest.name +
							" Quest";
		}
		
		// Every span range below is found with indexOf on ap_string, so it depends on the exact
		// prefix wording above; changing that wording means changing these offsets too.
		SpannableString span = new SpannableString(ap_string);
		final int blue = ctx.getResources().getColor(R.color.primary_blue);
		final int black = ctx.getResources().getColor(R.color.url_black);
		if (post_user != null && user.id != post_user.id)
		{
			span.setSpan(new ForegroundColorSpan(blue), 0, 0 + post_user.username.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			span.setSpan(new ClickableUsernameSpan(post_user.id), 0, 0 + post_user.username.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// Adding 9 skips " said to " and lands on the '@'. In "alice said to @bob hi", indexOf
			// gives 5, the span starts at 14 and ends at 18, covering "@bob".
			final int mention = ap_string.indexOf(" said to @" + user.username) + 9;
			span.setSpan(new ForegroundColorSpan(blue), mention, mention + 1 + user.username.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			span.setSpan(new ClickableUsernameSpan(user.id), mention, mention + 1 + user.username.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		else if (group != null && ap_string.contains("just joined the") == false)
		{
			// Adding 11 skips " posted in ". In "bob posted in Runners hi", start is 14 and end is
			// 21, covering "Runners".
			final int start = ap_string.indexOf(" posted in ") + 11;
			final int end = start + group.name.length();
			span.setSpan(new ForegroundColorSpan(blue), 0, 0 + (post_user != null ? post_user : user).username.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			span.setSpan(new ForegroundColorSpan(blue), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			span.setSpan(new ClickableGroupSpan(group.name), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		else
		{
			if (this.status != null)
			{
				if (linked_user != null)
				{
					span.setSpan(new ForegroundColorSpan(blue), 0, 0 + linked_user.username.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					span.setSpan(new ForegroundColorSpan(blue), ap_string.indexOf(post_user.username), ap_string.indexOf(post_user.username) + post_user.username.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				else
				{
					if (post_user != null)
						span.setSpan(new ForegroundColorSpan(blue), 0, 0 + post_user.username.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					else
						span.setSpan(new ForegroundColorSpan(blue), 0, 0 + user.username.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}

				// The group name sits between "just joined the " (16 characters) and "group!". The
				// clickable span uses group.id, which the JSON constructor takes from the status
				// link.
				if (ap_string.contains("just joined the") && ap_string.indexOf("group!") > 1) {
					span.setSpan(new ForegroundColorSpan(blue), ap_string.indexOf("just joined the ") + 16, ap_string.indexOf("group!"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					span.setSpan(new ClickableGroupSpan(group.id), ap_string.indexOf("just joined the ") + 16, ap_string.indexOf("group!"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}

				if (at_mentions != null)
				{
					for (AtMentionDict atm : at_mentions)
					{
						// The search is case-insensitive and styles only the first occurrence of
						// each mention; a match at index 0 is skipped by the check below.
						int start = span.toString().toLowerCase().indexOf("@" + atm.username.toLowerCase());
						if (start > 0)
						{
							span.setSpan(new ForegroundColorSpan(blue), start, start + atm.username.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							span.setSpan(new ClickableUsernameSpan(atm.user_id), start, start + atm.username.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					}
				}
			}
			else if (type == Constants.ActionGroupType.WORKOUT)
			{
				span.setSpan(new ForegroundColorSpan(blue), 0, 0 + user.username.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				String comparison = " earned ";
				// Colours only the number. In "bob earned 40 points" the range runs from 11 to 13,
				// covering "40".
				span.setSpan(new ForegroundColorSpan(black), ap_string.indexOf(comparison) + comparison.length(), ap_string.indexOf(" points"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			else if (type == Constants.ActionGroupType.LEVELUP)
			{
				span.setSpan(new ForegroundColorSpan(blue), 0, 0 + user.username.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				String comparison = "Level ";
				// Covers the level number up to, but not including, the final "!".
				span.setSpan(new ForegroundColorSpan(black), ap_string.indexOf(comparison) + comparison.length(), ap_string.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			else if (type == Constants.ActionGroupType.BADGECOMPLETE)
			{
				span.setSpan(new ForegroundColorSpan(blue), 0, 0 + user.username.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				String comparison = "the ";
				// Runs from after the first "the " to just before the closing "Badge", so the
				// badge name is coloured.
				span.setSpan(new ForegroundColorSpan(blue), ap_string.indexOf(comparison) + comparison.length(), ap_string.length() - 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			else if (type == Constants.ActionGroupType.QUESTCOMPLETE)
			{
				span.setSpan(new ForegroundColorSpan(blue), 0, 0 + user.username.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				String comparison = "earned ";
				span.setSpan(new ForegroundColorSpan(black), ap_string.indexOf(comparison) + comparison.length(), ap_string.indexOf(" points"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				comparison = "the ";
				// Same cut as the badge case, stopping before the closing "Quest".
				span.setSpan(new ForegroundColorSpan(blue), ap_string.indexOf(comparison) + comparison.length(), ap_string.length() - 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		
		// Runs after the name spans, so link spans are added on top of them.
		Linkify.addLinks(span, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
		URLSpan[] urlSpans = span.getSpans(0, span.length(), URLSpan.class);
		for (URLSpan i : urlSpans) {
			// Start, end and flags are read before removeSpan, which discards them, so the
			// replacement span can take the same range.
			int start = span.getSpanStart(i);
			int end = span.getSpanEnd(i);
			int flags = span.getSpanFlags(i);
			Uri link = Uri.parse(i.getURL());
			String scheme = link.getScheme();
			
			// Web links get the web-view span. Anything else, such as the mailto links Linkify
			// makes from email addresses, gets StreamURLSpan.
			if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
				span.removeSpan(i);
				span.setSpan(new StreamWebViewURLSpan(i.getURL()), start, end, flags);
			}
			else {
				span.removeSpan(i);
				span.setSpan(new StreamURLSpan(i.getURL()), start, end, flags);
			}
		}
		
		return span;
	}
	
	public static final Parcelable.Creator<ActionGroupInfoDict> CREATOR = new Parcelable.Creator<ActionGroupInfoDict>() {
		@Override
		public ActionGroupInfoDict createFromParcel(Parcel in) {
			return new ActionGroupInfoDict(in);
		}

		@Override
		public ActionGroupInfoDict[] newArray(int size) {
			return new ActionGroupInfoDict[size];
		}
	};

	/**
	 * Leaves every field at its Java default, including null lists and a null type.
	 */
	public ActionGroupInfoDict() {
		
	}
	
	/**
	 * Must read fields in exactly the order writeToParcel writes them. readTypedList fills an
	 * existing list, so the four lists are created first, and a parcelled object always has
	 * non-null lists, unlike one built from JSON.
	 */
	public ActionGroupInfoDict(Parcel in) {
		actions = new ArrayList<ActionHistoryInfoDict>();
		comments = new ArrayList<CommentInfoDict>();
		props = new ArrayList<PropInfoDict>();
		at_mentions = new ArrayList<AtMentionDict>();
		status = in.readString();
		// A null time that was written as 0 comes back as an epoch Date, not null.
		original_time = new Date(in.readLong());
		String typeName = in.readString();
		// A null name restores a null type; any other name must match an enum constant or valueOf
		// throws.
		type = typeName == null ? null : Constants.ActionGroupType.valueOf(typeName);
		linked_id = in.readLong();
		linked_user = (UserInfoDict) in.readParcelable(UserInfoDict.class.getClassLoader());
		id = in.readLong();
		updated_time = new Date(in.readLong());
		group = (GroupInfoDict) in.readParcelable(GroupInfoDict.class.getClassLoader());
		allow_share = in.readInt() == 1 ? true : false;
		name = in.readString();
		share_fito = in.readInt() == 1 ? true : false;
		points = in.readInt();
		user = (UserInfoDict) in.readParcelable(UserInfoDict.class.getClassLoader());
		post_user = (UserInfoDict) in.readParcelable(UserInfoDict.class.getClassLoader());
		in.readTypedList(actions, ActionHistoryInfoDict.CREATOR);
		embedded_media = (EmbeddedMediaInfo) in.readParcelable(EmbeddedMediaInfo.class.getClassLoader());
		in.readTypedList(comments, CommentInfoDict.CREATOR);
		in.readTypedList(props, PropInfoDict.CREATOR);
		in.readTypedList(at_mentions, AtMentionDict.CREATOR);
		nsfw = in.readInt() == 1 ? true : false;
	}
	
	/**
	 * Any exception inside, such as an unknown type name or an unparseable date, is caught and
	 * logged, and the object keeps whatever fields were set before the failure.
	 */
	public ActionGroupInfoDict(JsonNode agInfo) {
		try
		{
			this.id = agInfo.path("id").asLong();
			this.user = new UserInfoDict(agInfo.path("user"));
			this.points = agInfo.path("points").asInt();
			this.name = agInfo.path("name").asText();
			// An unknown type string makes valueOf throw, which skips every field set after this
			// line.
			this.type = Constants.ActionGroupType.valueOf(agInfo.path("type").asText());
			
			if (!agInfo.path("status").isMissingNode() &&
					!agInfo.path("status").isNull())
				this.status = agInfo.path("status").asText();

			this.allow_share = agInfo.path("allow_share").asBoolean();
			this.share_fito = agInfo.path("share_fito").asBoolean();

			if (!agInfo.path("linked_id").isMissingNode() &&
					!agInfo.path("linked_id").isNull())
				this.linked_id = agInfo.path("linked_id").asLong();

			if (!agInfo.path("linked_user").isMissingNode() &&
					!agInfo.path("linked_user").isNull())
				this.linked_user = new UserInfoDict(agInfo.path("linked_user"));

			if (!agInfo.path("group").isMissingNode() &&
					!agInfo.path("group").isNull())
				this.group = new GroupInfoDict(agInfo.path("group"));

			if (!agInfo.path("post_user").isMissingNode() &&
					!agInfo.path("post_user").isNull())
				this.post_user = new UserInfoDict(agInfo.path("post_user"));

			if (!agInfo.path("user").isMissingNode() &&
					!agInfo.path("user").isNull())
				this.user = new UserInfoDict(agInfo.path("user"));
			
			if (this.post_user == null && this.user == null)
				throw new Exception("No user or post_user, what the hell?");
			
			// NSFW entries never get embedded_media, so getDisplayText shows their full status
			// without removing the media URL.
			if (this.name != null && this.name.contains("NSFW=1"))
				this.nsfw = true;
			
			// size() > 0 excludes an empty object or array, leaving embedded_media null.
			if (!this.nsfw && !agInfo.path("embedded_media").isMissingNode() &&
					!agInfo.path("embedded_media").isNull() &&
					agInfo.path("embedded_media").size() > 0)
				this.embedded_media = new EmbeddedMediaInfo(agInfo.path("embedded_media"));
			
			// Each list is created only when its key is present and not null; otherwise it stays
			// null.
			if (!agInfo.path("actions").isMissingNode() &&
					!agInfo.path("actions").isNull())
			{
				JsonNode actionArr = agInfo.path("actions");
				this.actions = new ArrayList<ActionHistoryInfoDict>(actionArr.size());
				for (int i = 0; i < actionArr.size(); ++i)
					this.actions.add(new ActionHistoryInfoDict(actionArr.get(i)));
			}
			
			if (!agInfo.path("comments").isMissingNode() &&
					!agInfo.path("comments").isNull())
			{
				JsonNode commentArr = agInfo.path("comments");
				this.comments = new ArrayList<CommentInfoDict>(commentArr.size());
				for (int i = 0; i < commentArr.size(); ++i)
					this.comments.add(new CommentInfoDict(commentArr.get(i)));
			}
			
			if (!agInfo.path("props").isMissingNode() &&
					!agInfo.path("props").isNull())
			{
				JsonNode propArr = agInfo.path("props");
				this.props = new ArrayList<PropInfoDict>(propArr.size());
				for (int i = 0; i < propArr.size(); ++i)
					this.props.add(new PropInfoDict(propArr.get(i)));
			}

			if (!agInfo.path("at_mentions").isMissingNode() &&
					!agInfo.path("at_mentions").isNull())
			{
				JsonNode mentionArr = agInfo.path("at_mentions");
				this.at_mentions = new ArrayList<AtMentionDict>(mentionArr.size());
				for (int i = 0; i < mentionArr.size(); ++i)
					this.at_mentions.add(new AtMentionDict(mentionArr.get(i)));
			}
			
			if (status != null)
			{
				// For a join notice without a group, the numeric id is taken from an anchor whose
				// href ends in "/group/<digits>/'>", and the anchor tags are removed. If nothing
				// matches, group stays an empty GroupInfoDict and the status keeps its HTML.
				if (status.contains("just joined the") && group == null) {
					group = new GroupInfoDict();
					Pattern p = Pattern.compile("<a.+/group/([0-9]+)/'>|</a>");
					Matcher m = p.matcher(status);
					if (m.find()) {
						group.id = Long.valueOf(m.group(1));
						status = m.replaceAll("");
						status = Html.fromHtml(status).toString();
					}
				} else {
					// Here HTML is decoded first, and any remaining anchor text is then removed.
					// The lazy ".+?" stops each opening tag at its first "'>".
					status = Html.fromHtml(status).toString();

					Pattern p = Pattern.compile("<a.+?'>|</a>");
					Matcher m = p.matcher(status);

					status = m.replaceAll("");
				}
			}

			String dateStr = agInfo.path("time").asText();
            // The pattern has no fraction or zone. parse(String) reads from the start of the text
            // and ignores trailing characters, and the time is taken as UTC.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            this.original_time = sdf.parse(dateStr);
            
			dateStr = agInfo.path("updated_time").asText();
			// If the first parse throws, this line never runs and updated_time stays null.
			this.updated_time = sdf.parse(dateStr);
            
		} catch (Exception e) {
			Logger.log(Log.ERROR, Constants.TAG, "Unable to parse ActionGroupInfoDict object!");
		}
	}
	
	@Override
	public int describeContents() {
		// The object holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(status);
		dest.writeLong(this.original_time != null ? this.original_time.getTime() : 0);
		// The enum is written by name and restored with valueOf in the Parcel constructor.
		dest.writeString(type == null ? null : type.name());
		dest.writeLong(linked_id);
		dest.writeParcelable(linked_user, flags);
		dest.writeLong(id);
		dest.writeLong(updated_time != null ? updated_time.getTime() : 0);
		dest.writeParcelable(group, flags);
		dest.writeInt(allow_share ? 1 : 0);
		dest.writeString(name);
		dest.writeInt(share_fito ? 1 : 0);
		dest.writeInt(points);
		dest.writeParcelable(user, flags);
		dest.writeParcelable(post_user, flags);
		dest.writeTypedList(actions);
		dest.writeParcelable(embedded_media, flags);
		dest.writeTypedList(comments);
		dest.writeTypedList(props);
		dest.writeTypedList(at_mentions);
		// Written last, matching the last read in the Parcel constructor; new fields must be added
		// at the same position in both.
		dest.writeInt(nsfw ? 1 : 0);
	}
}
