/*
 * Exercises the REST client that ApiUtils builds, against a local REST server whose address is
 * passed through a system property. Synchronous calls are checked to throw ApiException, and
 * asynchronous calls to reach an Outcome callback. That callback's future holds either the result
 * or the Outcome itself as the mark of a failure; result() rethrows that failure, and failure()
 * asserts that one happened. The tests cover HTTP and connection errors, a proof upload polled
 * through its task, and an account deletion with its deletion date.
 */
package io.swagger.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welnolin.mobidem.client.utils.ApiUtils;

import io.swagger.client.api.AccountApi;
import io.swagger.client.api.NetworkApi;
import io.swagger.client.api.ProofApi;
import io.swagger.client.api.TaskApi;
import io.swagger.client.model.Account;
import io.swagger.client.model.AccountStatus;
import io.swagger.client.model.Device;
import io.swagger.client.model.Task;
import io.swagger.client.model.TaskError;
import io.swagger.client.model.TaskStatus;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ConnectException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import stubs.rest.RestServer;

/** The REST client as the app builds it (ApiUtils), against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

	/**
	 * JUnit creates a new instance for each test, so each test gets its own server.
	 */
	private final RestServer server = new RestServer();

	@Before
	public void startServer() throws Exception {
		// start() returns the server, so its address is known only after it is listening.
		System.setProperty("mobidem.rest.url", server.start().url());
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("mobidem.rest.url");
	}

	@Test
	public void httpAndTransportErrorsReachTheCallerAsApiExceptions() throws Exception {
		// No Authorization header is set, so the account calls below get 401 with an UNAUTHORIZED
		// body.
		ApiClient client = ApiUtils.getPublicApiClient();
		try {
			new AccountApi(client).accountDevicePOST(new Device());
			fail();
		} catch (ApiException e) {
			assertEquals("{\"error\":\"UNAUTHORIZED\"}", e.getResponseBody());
		}
		Outcome<Account> account = new Outcome<>();
		new AccountApi(client).accountGETAsync(account);
		assertEquals(401, account.failure().statusCode);
		assertEquals("{\"error\":\"UNAUTHORIZED\"}", account.failure().error.getResponseBody());

		// With the server stopped, the connection is refused: the cause is a ConnectException,
		// there is no body, and the asynchronous failure reports status code 0.
		server.stop();
		try {
			new NetworkApi(client).checkNetwork();
			fail();
		} catch (ApiException e) {
			assertTrue(e.getCause() instanceof ConnectException);
			assertNull(e.getResponseBody());
		}
		Outcome<Account> unreachable = new Outcome<>();
		new AccountApi(client).accountGETAsync(unreachable);
		assertEquals(0, unreachable.failure().statusCode);
	}

	@Test
	public void uploadsTasksAndDatesGoThroughTheClient() throws Exception {
		// All calls in this test carry this bearer.
		ApiClient client = ApiUtils.getPublicApiClient().addDefaultHeader("Authorization", "Bearer token-1");
		File jpeg = File.createTempFile("recto", ".jpg");
		Files.write(jpeg.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 0});
		File text = File.createTempFile("recto", ".txt");
		Files.write(text.toPath(), "not an image".getBytes());

		// The file named .jpg ends its task, while the text file fails with INVALID_ID_ERROR.
		assertEquals(TaskStatus.ENDED, runTask(client, jpeg).getTaskStatus());
		Task refused = runTask(client, text);
		assertEquals(TaskStatus.FAILED, refused.getTaskStatus());
		assertEquals(TaskError.INVALID_ID_ERROR, refused.getError());

		Outcome<Task> deletion = new Outcome<>();
		new AccountApi(client).accountDELETEAsync(deletion);
		assertEquals(TaskStatus.ENDED, deletion.result().getTaskStatus());
		Outcome<Account> account = new Outcome<>();
		new AccountApi(client).accountGETAsync(account);
		assertEquals(AccountStatus.TO_DELETE, account.result().getStatus());
		DateTime deleted = account.result().getDeletedDate();
		// The deletion date must fall strictly between 29 and 31 days from now.
		assertTrue(deleted.isAfter(new DateTime().plusDays(29)) && deleted.isBefore(new DateTime().plusDays(31)));
	}

	/** Sends an ID recto (no verso) and polls its task until it ends or fails. */
	private static Task runTask(ApiClient client, File recto) throws Exception {
		Outcome<Task> sent = new Outcome<>();
		new ProofApi(client).proofPOSTFileAsync("ID", recto, null, sent);
		Task task = sent.result();
		// At most five polls, and only while the task is PENDING or STARTED, so a task still
		// running after five polls is returned as it stands.
		for (int i = 0; i < 5 && (task.getTaskStatus() == TaskStatus.PENDING || task.getTaskStatus() == TaskStatus.STARTED); i++) {
			Outcome<Task> polled = new Outcome<>();
			new TaskApi(client).taskGETAsync(task.getUid(), polled);
			task = polled.result();
		}
		return task;
	}

	/** What an asynchronous call handed to its callback. */
	private static class Outcome<T> implements ApiCallback<T> {
		/**
		 * Completed with the result on success and with this Outcome on failure, so a null result
		 * is still told apart from a failure.
		 */
		private final CompletableFuture<Object> done = new CompletableFuture<>();
		/**
		 * Read only after done.get has returned, which orders these reads after the callback's
		 * writes.
		 */
		ApiException error;
		int statusCode;

		@Override
		public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
			this.error = e;
			this.statusCode = statusCode;
			done.complete(this);
		}

		@Override
		public void onSuccess(T result, int statusCode, Map<String, List<String>> responseHeaders) {
			this.statusCode = statusCode;
			done.complete(result);
		}

		@Override
		public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
		}

		@Override
		public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
		}

		@SuppressWarnings("unchecked")
		T result() throws Exception {
			// Throws TimeoutException if no callback arrives within ten seconds.
			Object value = done.get(10, TimeUnit.SECONDS);
			// Only onFailure stores this in the future, so identity marks a failure.
			if (value == this) {
				throw error;
			}
			return (T) value;
		}

		Outcome<T> failure() throws Exception {
			// Waits for either outcome, then fails the test unless it was a failure.
			done.get(10, TimeUnit.SECONDS);
			assertNotNull(error);
			return this;
		}
	}
}
