package com.melnerio.app.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.AsyncTask;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnerio.app.AppTestCase;
import com.melnerio.app.FitApp;
import com.melnerio.app.utils.ApiHelper;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.function.Consumer;

import server.Store;

/**
 * The older JSON client as the app calls it, against the stub server, a group of related members
 * a test.
 */
public class ApiTest extends AppTestCase {

	private final API api = API.getSharedInstance(null);
	private Store.User ann;
	private Store.User bob;

	static class Answer implements OnAPICallCompleted {
		Integer code;
		Object data;
		public void onAPICallCompleted(int code, Object data) { this.code = code; this.data = data; }
		public Context getContext() { return null; }
	}

	/** Makes one call and waits for its answer, which must come later, not during the call. */
	static JsonNode call(Consumer<OnAPICallCompleted> request) throws Exception {
		return (JsonNode) answer(request).data;
	}

	static Answer answer(Consumer<OnAPICallCompleted> request) throws Exception {
		final Answer answer = new Answer();
		request.accept(answer);
		assertNull(answer.code);
		waitFor(() -> answer.code != null);
		return answer;
	}

	private void as(Store.User user) {
		FitApp.setUserCredentials(user.id, user.token);
	}

	@Before
	public void twoUsers() {
		ann = server.store().register("ann", "ann@example.com", "secret");
		bob = server.store().register("bob", "bob@example.com", "secret");
		as(ann);
	}

	@Test
	public void signUpGivesCredentialsOnceAnEmailAndAResetForAKnownOne() throws Exception {
		JsonNode signUp = call(l -> api.signupWithEmail(l, "cid@example.com", "pw", true));
		assertTrue(signUp.path("success").asBoolean());
		assertEquals(signUp.path("token").asText(), server.store().user(signUp.path("f_id").asLong()).token);
		assertFalse(call(l -> api.signupWithEmail(l, "cid@example.com", "pw", true)).path("success").asBoolean());

		assertTrue(call(l -> api.resetPassword(l, "bob@example.com")).path("error").isMissingNode());
		assertFalse(call(l -> api.resetPassword(l, "nobody@example.com")).path("error").isMissingNode());
	}

	@Test
	public void aFollowShowsOnTheProfileAndNotifiesUntilUnfollowed() throws Exception {
		call(l -> api.followUser(l, bob.id));
		assertTrue(call(l -> api.getUserProfileByUsername(l, "bob")).get(0).path("forward").asBoolean());
		assertEquals("bob", call(l -> api.getFollowingList(l, 0, 10)).get(0).path("username").asText());

		as(bob);
		assertEquals("follow", call(l -> api.getNotifications(l, 0, 15)).path("stream").get(0).path("type").asText().toLowerCase());
		as(ann);
		call(l -> api.unfollowUser(l, bob.id));
		assertFalse(call(l -> api.getUserProfileByUserId(l, bob.id)).path("" + bob.id).path("forward").asBoolean());
	}

	@Test
	public void aMessageLandsInTheOtherUsersInbox() throws Exception {
		assertEquals("not-following", call(l -> api.checkIfCanSendMessage(l, bob.id)).path("error").asText());
		server.store().follow(bob.id, ann.id);
		bob.hero = true;
		assertTrue(call(l -> api.checkIfCanSendMessage(l, bob.id)).path("error").isMissingNode());
		call(l -> api.sendMessageToUser(l, bob.id, "Gym at six?", null));

		as(bob);
		assertEquals(1, call(l -> api.getUnreadMessageCount(l)).path("count").asInt(-1));
		assertEquals("ann", call(l -> api.getMessagesInbox(l)).get(0).path("user").path("username").asText());
		assertEquals("Gym at six?", call(l -> api.getMessagesWithUser(l, ann.id, 0, 20)).get(0).path("message").asText());
	}

	@Test
	public void commentsAndPropsShowOnTheEntryAndNotifyItsOwner() throws Exception {
		Store.Entry entry = server.store().postStatus(bob, bob, null, "New PR", null, null);
		call(l -> api.postProp(l, entry.id));
		call(l -> api.postComment(l, entry.id, "Nice"));
		assertEquals(1, entry.props.size());
		assertEquals("Nice", entry.comments.get(0).text);

		as(bob);
		assertEquals(2, call(l -> api.getNotifications(l, 0, 15)).path("unread_count").asInt());
		call(l -> api.markAllNotificationsRead(l));
		assertEquals(0, call(l -> api.getNotifications(l, 0, 15)).path("unread_count").asInt());
	}

	@Test
	public void aGroupIsFoundJoinedAndLeft() throws Exception {
		Store.Group runners = server.store().createGroup(bob.id, "Runners");
		assertEquals(runners.id, call(l -> api.searchForGroupByName(l, "Run")).get(0).path("id").asLong());
		call(l -> api.joinGroup(l, runners.id));
		assertTrue(runners.members.contains(ann.id));
		call(l -> api.leaveGroup(l, runners.id));
		assertFalse(runners.members.contains(ann.id));
	}

	@Test
	public void settingsWeightAndPictureAreStored() throws Exception {
		call(l -> api.postUserSettings(l, Arrays.asList(new BasicNameValuePair("username", "annie"),
				new BasicNameValuePair("info", "Runs a lot"))));
		assertEquals("annie", ann.username);
		assertEquals("Runs a lot", ann.info);

		call(l -> api.postWeightLog(l, "2026-12-01", 150.5, true));
		assertEquals(150.5, call(l -> api.getLatestUserWeightLog(l)).elements().next().path("weight").asDouble(), 0);

		byte[] picture = { (byte) 0x89, 'P', 'N', 'G' };
		call(l -> api.postProfilePicture(l, picture));
		assertArrayEquals(picture, (byte[]) answer(l -> api.getGenericURL(l, ApiHelper.getMediaUrl() + ann.pic)).data);
	}

	@Test
	public void aCancelledRequestCallsNobodyAndANullListenerIsAllowed() throws Exception {
		Answer answer = new Answer();
		AsyncTask<?, ?, ?> task = api.getMessagesInbox(answer);
		task.cancel(true);
		api.postProp(null, server.store().postStatus(bob, bob, null, "Hi", null, null).id);
		call(l -> api.getTopGroupsList(l));
		assertNull(answer.code);
	}
}
