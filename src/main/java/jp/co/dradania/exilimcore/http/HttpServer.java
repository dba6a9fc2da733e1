/*
 * Serves JSON over HTTP on one port. start opens a ServerSocket and runs a max-priority accept
 * thread that wraps each socket in an HTTPSession and submits it to the shared
 * CameraServiceApi.THREAD_POOL_EXECUTOR. Each session reads one request, parses any body as JSON
 * and passes it to the RequestHandler. It writes the returned ResponseInfo back and then shuts the
 * connection down. stop closes the socket to end the accept loop, drops the executor reference and
 * joins the thread, so it expects start to have run first.
 */
package jp.co.dradania.exilimcore.http;

import android.util.Log;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;

import jp.co.dradania.exilimcore.camera.CameraServiceApi;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.RequestLine;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpServer {

	static final String TAG = "HttpServer";

	/**
	 * Set in start and cleared by stop just before closing the socket, so the exception that ends
	 * accept() during a normal stop is not logged as an error.
	 */
	private boolean mLogAcceptError;

	private int mPort;
	private ServerSocket mSocket;
	private Thread mThread;
	private ExecutorService mExecutorService;

	//作成したスレッド処理もExecutorService.execute で処理を依頼
	private static final boolean USE_EXECUTORS = true;
	private static final int NUM_OF_THREADS = 10;

	private RequestHandler mRequestHandler;

	public HttpServer(int port, RequestHandler handler) {
		this.mPort = port;
		mRequestHandler = handler;
	}

	public void start() {
		// The pool is shared with other code, which is why stop only clears this reference and
		// never shuts the pool down.
		mExecutorService = CameraServiceApi.THREAD_POOL_EXECUTOR;
		try {
			mLogAcceptError = true;
			// If the socket cannot be opened (for example, the port is taken), start logs and
			// returns before creating the accept thread.
			mSocket = new ServerSocket(mPort);
		} catch (Exception e) {
			Log.e(TAG, "HttpServer new ServerSocket failed. " + e);
			return;
		}

		mThread = new Thread() {
			@Override
			public void run() {
				while (true) {
					Socket sock;
					try {
						sock = mSocket.accept();
					} catch (Exception e) {
						// mSocket.close()により、accept()の結果がExceptionとなり、サーバ停止に至る場合もある。
						if (mLogAcceptError) {
							Log.e(TAG, "HttpServer.mSocket.accept failed. " + e);
						}
						// Any accept failure, including the one caused by stop closing the socket,
						// ends the loop and the thread exits.
						break;
					}

					HTTPSession session = new HTTPSession(sock, mRequestHandler);
					// Sessions run only while the executor reference is set and the pool is not
					// shut down; after stop clears it, an accepted socket is not handed to a
					// session.
					if (mExecutorService != null && !mExecutorService.isShutdown()) {
						mExecutorService.execute(session);
					}
				}
			}
		};
		mThread.setPriority(Thread.MAX_PRIORITY);
		mThread.start();
	}

	public void stop() {
		try {
			// Cleared before close so the expected accept exception stays silent; closing is what
			// unblocks the accept thread.
			mLogAcceptError = false;
			mSocket.close();
		} catch (Exception e) {
			Log.e(TAG, "HttpServer.mSocket.close failed. " + e);
		}

		try {
			if (mExecutorService != null) {
				//CameraServiceApi.THREAD_POOL_EXECUTORは共有なので、閉じない
				mExecutorService = null;
			}
		} catch (Exception e) {
			Log.e(TAG, "ExecutorService.shutdown() failed. " + e);
		}

		try {
			// Returns once the accept loop has broken out after the socket close above.
			mThread.join();
		} catch (Exception e) {
			Log.e(TAG, "HttpServer.mThread.join failed. " + e);
		}
	}


	/**
	 * Handles exactly one request per accepted connection and then shuts the connection down in
	 * threadMain's finally block.
	 */
	private static class HTTPSession implements Runnable {

		static final String TAG = "HTTPSession";

		private Socket mSocket;

		private RequestHandler mRequestHandler;

		public HTTPSession(Socket socket, RequestHandler handler) {
			super();
			mSocket = socket;
			mRequestHandler = handler;
		}

		@Override
		public void run() {
            threadMain();
		}

		private void threadMain() {
			DefaultHttpServerConnection conn = new DefaultHttpServerConnection();

			try {
				try {
					conn.bind(mSocket, new BasicHttpParams());
				} catch (Exception e) {
					Log.e(TAG, "mConn.bind failed. " + e);
					return;
				}

				// handleRequest returns SC_OK only after it has written the response itself. Any
				// other code means nothing was sent yet, so a status-only reply goes out. For
				// example, malformed JSON yields 400, sent as "400 Bad Request" with no body.
				int ret = handleRequest(conn);
				if (ret != HttpStatus.SC_OK) {
					sendResponse(conn, ret);
				}
			} finally {
				try {
					conn.shutdown();
				} catch (Exception e) {
					Log.e(TAG, "conn.shutdown failed. " + e);
				}

			}
		}

		/**
		 * Steps run in order: header, entity, body string, JSON, then handler. A failure at any
		 * step returns an error code at once: 500 for receive or handler errors, 400 for body or
		 * JSON errors.
		 */
		private int handleRequest(DefaultHttpServerConnection conn) {
			HttpRequest req;

			try {
				req = conn.receiveRequestHeader();
				if (req instanceof HttpEntityEnclosingRequest) {
					conn.receiveRequestEntity((HttpEntityEnclosingRequest) req);
				}
			} catch (Exception e) {
                Log.e(TAG, "conn.receiveXXX failed. " + e);
                return HttpStatus.SC_INTERNAL_SERVER_ERROR;
			}

			RequestLine line = req.getRequestLine();
			String uri = line.getUri();

			HttpEntity entity = (req instanceof HttpEntityEnclosingRequest)
					? ((HttpEntityEnclosingRequest) req).getEntity() : null;
			String str;

			try {
				str = (entity != null) ? EntityUtils.toString(entity) : null;
			} catch (Exception e) {
                Log.e(TAG, "EntityUtils.toString failed. " + e);
                return HttpStatus.SC_BAD_REQUEST;
			}

			InetAddress sockAddr = conn.getRemoteAddress();
			Log.v(TAG, "<<<\t" + sockAddr.getHostAddress() + " "
					+ line.getMethod() + " " + uri);

			JSONObject obj = null;
			// A missing or empty body leaves obj null, and the handler receives null rather than
			// an empty object.
			if (str != null && str.length() > 0) {
				try {
					obj = new JSONObject(str);
				} catch (Exception e) {
                    Log.e(TAG, "new JSONObject failed. " + e);
                    return HttpStatus.SC_BAD_REQUEST;
				}
			}

			ResponseInfo status = null;
			try {
				if (mRequestHandler != null) {
					status = mRequestHandler.onResponse(sockAddr, req, uri, obj);
				}
			} catch (Exception e) {
                Log.e(TAG, "onResponse failed. " + e);
                return HttpStatus.SC_INTERNAL_SERVER_ERROR;
			}

			// A null handler, or a handler that returns null, falls through to 500.
			if (status != null) {
				sendResponse(conn, status.getStatusCode(),
						status.getResponseData());
				return HttpStatus.SC_OK;
			}

            return HttpStatus.SC_INTERNAL_SERVER_ERROR;
		}

		private void sendResponse(DefaultHttpServerConnection conn, int code) {
			sendResponse(conn, code, null);
		}

		/**
		 * When obj is non-null its JSON text becomes the entity; otherwise only the status line
		 * and headers are sent. A serialization error is logged, and the response is still sent
		 * without a body.
		 */
		private void sendResponse(DefaultHttpServerConnection conn, int code,
				JSONObject obj) {
			HttpResponse resp = new BasicHttpResponse(HttpVersion.HTTP_1_1, code,
					reasonStringFromStatusCode(code));

			StringEntity responseEntity = null;

			try {
				if (obj != null) {
					String json = obj.toString();
					responseEntity = new StringEntity(json);
					Log.v(TAG, ">>>\t" + code + " \"" + json + "\" ("
							+ json.length() + ")");
				} else {
					Log.v(TAG, ">>>\t" + code);
				}

			} catch (Exception e) {
                Log.e(TAG, "conn.sendResponseHeader failed. " + e);
			}

			if (responseEntity != null) {
				resp.setEntity(responseEntity);
			}

			try {
				conn.sendResponseHeader(resp);
				conn.sendResponseEntity(resp);
			} catch (Exception e) {
				Log.e(TAG, "HttpServerConnection.sendXXX failed. " + e);
			}
		}

		/**
		 * Maps only five codes to phrases; any other code, such as a handler's 201, is sent with
		 * the phrase "Internal Server Error".
		 */
		private String reasonStringFromStatusCode(int code) {
			String reason;

			switch (code) {
			case HttpStatus.SC_OK:
				reason = "OK";
				break;

			case HttpStatus.SC_NOT_FOUND:
				reason = "Not found";
				break;

			case HttpStatus.SC_FORBIDDEN:
				reason = "Forbidden";
				break;

			case HttpStatus.SC_METHOD_NOT_ALLOWED:
				reason = "Method Not Allowed";
				break;

			case HttpStatus.SC_BAD_REQUEST:
				reason = "Bad Request";
				break;

			default:
				reason = "Internal Server Error";
				break;
			}

			return reason;
		}

	}

	/**
	 * Pairs the status code with an optional JSON body; a null body produces a status-only
	 * response.
	 */
	public static class ResponseInfo {

		private JSONObject mResponseData;
		private int mStatusCode;

		public ResponseInfo(JSONObject responseData, int statusCode) {
			mResponseData = responseData;
			mStatusCode = statusCode;
		}
		/**
		 * @return responseData
		 */
		public JSONObject getResponseData() {
			return mResponseData;
		}

		/**
		 * @return statusCode
		 */
		public int getStatusCode() {
			return mStatusCode;
		}
	}

	/**
	 * The handler gets json as null when the request had no body. Throwing an exception or
	 * returning null makes the session answer 500.
	 */
	public interface RequestHandler {
		public ResponseInfo onResponse(InetAddress remoteAddress,
				HttpRequest request, String uri, JSONObject json);
	}
}
