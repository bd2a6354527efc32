/*
 * Runs one HTTP request on its own thread, retrying failed attempts and following 301 and 302
 * redirects, then passes a successful response to a handler chosen by the type of the configured
 * target. The constructor parses the URL, picks that handler and reads the retry, delay and
 * redirect limits from the config. start launches a thread running a TaskRunnable over this task.
 * execute loops over attempts, opening a fresh connection each time and applying timeouts, method,
 * headers and any request body before reading the response code. The state is shared across
 * threads only through the lock-guarded setState and getState, and the listener hears the final
 * state.
 */
package com.belsanex.cn.ganga.net;

import com.belsanex.cn.ganga.io.IoUtils;
import com.belsanex.cn.ganga.util.ByteBufferSource;
import com.belsanex.cn.ganga.util.NetUtils;
import com.belsanex.cn.ganga.util.StreamWritable;
import com.belsanex.cn.ganga.util.WritableStreamAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.nio.ByteBuffer;

public final class HttpDownloader implements Task {

	private HttpURLConnection connection;
	private int redirects;
	private int attempts;
	/**
	 * Boxed, so it stays null until the first response code has been read.
	 */
	private Integer responseCode;

	/**
	 * start only launches a thread while the state is Stopped.
	 */
	private TaskState state = TaskState.Stopped;

	/**
	 * Guards the state field, which both the caller's thread and the worker thread read and write.
	 */
	private Object lock = new Object(); 
	
	private void setState(TaskState state) {
		synchronized (lock) {
			this.state = state;
		}
	}
	
	private RequestConfig config;
	private URL url;
	private ResponseHandler responseHandler;

	public HttpDownloader(RequestConfig config) {
		this.config = config;
		try {
			// A malformed URL is rethrown unchecked through sneakyThrow, so the constructor needs
			// no throws clause.
			this.url = new URL(config.url);
		} catch (MalformedURLException e) {
			throw sneakyThrow(e);
		}

		// The target's runtime type picks the handler: a String path or a File goes to
		// FileBodySource, and the other types are wrapped as streams, with the flag true only for
		// adapters built here; any other type leaves responseHandler null and the response body is
		// not read.
		final Object bodyTarget = config.target;
		if (bodyTarget != null) {
			if (bodyTarget instanceof String) {
				responseHandler = new FileBodySource(new File((String) bodyTarget));
			} else if (bodyTarget instanceof File) {
				responseHandler = new FileBodySource(((File) bodyTarget).getAbsoluteFile());
			} else if (bodyTarget instanceof OutputStream) {
				responseHandler = new StreamBodySource((OutputStream) bodyTarget, false);
			} else if (bodyTarget instanceof StreamWritable) {
				responseHandler = new StreamBodySource(new WritableStreamAdapter ((StreamWritable) bodyTarget), true);
			} else if (bodyTarget instanceof ByteBuffer) {
				responseHandler = new StreamBodySource(new ByteBufferSource((ByteBuffer) bodyTarget), true);
			} else if (bodyTarget instanceof byte[]) {
				responseHandler = new StreamBodySource(new ByteBufferSource(ByteBuffer.wrap((byte[]) bodyTarget)), true);
			}
		}

		// These reads replace the field initializers below, which run before this body, so the
		// defaults given here are the ones that apply, for example a 100 ms retry delay.
		maxRetries = (Integer) config.get(RequestConfig.MAX_RETRIES, 3);
		retryDelay = (Integer) config.get(RequestConfig.RETRY_DELAY, 100);
		maxRedirects = (Integer) config.get(RequestConfig.MAX_REDIRECTS, 30);
		followRedirects = (Boolean) config.get(RequestConfig.FOLLOW_REDIRECTS, Boolean.TRUE);
		listener = new Listener(config.callback, config.handler);
	}

	private int maxRetries = 3;
	private int retryDelay = 1000;
	private int maxRedirects = 30;
	private boolean followRedirects = true;
	private Listener listener;
	Thread thread;

	@Override
	public final void start() {
		// Setting Started before thread.start means execute already sees Started on its first loop
		// test.
		if (getState() == TaskState.Stopped) {
			thread = new Thread(new TaskRunnable(this));
			setState(TaskState.Started);
			thread.start();
		}
	}

	/**
	 * Exceptions and errors from disconnect are swallowed so the finally block in execute cannot
	 * throw and replace the attempt's outcome.
	 */
	private void disconnectQuietly() {
		if (connection != null) {
			try {
				connection.disconnect();
			} catch (Exception e) {

			} catch (Error e) {

			}
		}
	}

	private boolean hasBody() {
		return config.get(RequestConfig.BODY) != null;
	}
	
    /**
     * Header names starting with "@" are skipped and null values are not set.
     */
    private static void applyHeaders(HttpURLConnection connection, RequestConfig config) {
    	for (String headerName : config.headers.keySet()) {
    		if (headerName.startsWith("@")) continue;
    		
    		String headerValue = config.headers.get(headerName);
    		if (headerValue != null) {
	    		connection.setRequestProperty(headerName, headerValue);
    		}
    	}
    }

	/**
	 * Two network names that turn on an HTTP proxy, the proxy host, and the names of the length
	 * and location headers, all produced by NetUtils.decode when the class loads.
	 */
	private final static String proxyNetworkA = NetUtils.decode(new byte[] {});
	private final static String proxyNetworkB = NetUtils.decode(new byte[] {});
	private final static String proxyHost = NetUtils.decode(new byte[] {});
	private final static String contentLengthHeader = NetUtils.decode(new byte[] {});
	private final static String locationHeader = NetUtils.decode(new byte[] {});

	public final void execute() {
		boolean failed = true;

		// With maxRetries 3, attempts 0 to 3 run, so there are up to four tries; -1 means no
		// limit, and a Canceled state stops the loop before the next try.
		while ((attempts <= maxRetries || maxRetries == -1) && getState() != TaskState.Canceled) {

			try {
				// Throwing sends control to the catch below, so having no network counts as a
				// failed attempt and is retried after the delay.
				if (!NetUtils.isNetworkAvailable()) {
					throw new IOException("");
				}

				Proxy proxy = null;
				String activeNetwork = NetUtils.getActiveNetworkName();
				if (activeNetwork != null) {
					if (activeNetwork.equals(proxyNetworkA) || activeNetwork.equals(proxyNetworkB)) {
						proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, 80));
					}
				}

				// --- Open connection
				if ((proxy != null) && (attempts > 1)) {
					connection = (HttpURLConnection) url.openConnection(proxy);
				} else {
					connection = (HttpURLConnection) url.openConnection();
				}

				// The connect timeout defaults to the read timeout, which itself defaults to 30000
				// ms.
				int readTimeout = (Integer) config.get(RequestConfig.READ_TIMEOUT, 30000);
				connection.setReadTimeout(readTimeout);
				connection.setConnectTimeout((Integer) config.get(RequestConfig.CONNECT_TIMEOUT, readTimeout));
				String method = (String) config.get(RequestConfig.METHOD);
				if (method == null) {
					method = hasBody() ? "POST" : "GET";
				}
				connection.setRequestMethod(method);
				
				// Headers from the config are applied after the handler's setup, so a same-named
				// header set by both ends up with the config value.
				if (responseHandler != null) {
					connection.setDoInput(true);
					responseHandler.applyRequest(connection, config, url);
				}
				
				applyHeaders(connection, config);
				
				Object requestBody = config.get(RequestConfig.BODY);
				
				if (requestBody != null) {
					connection.setDoOutput(true);
					
					// The length header is added only when the size is known in advance; a
					// ContentLengthProvider that reports a negative length gets none.
					if (requestBody instanceof byte[]) {
						connection.addRequestProperty(contentLengthHeader, Integer.toString(((byte[]) requestBody).length));
					} else if (requestBody instanceof File) {
						File file = (File) requestBody;
						connection.addRequestProperty(contentLengthHeader, Long.toString(file.length()));
					} else if (requestBody instanceof ByteBuffer) {
						ByteBuffer bb = (ByteBuffer) requestBody;
						connection.addRequestProperty(contentLengthHeader, Integer.toString(bb.remaining()));
					} else if (requestBody instanceof StreamWritable) {
						StreamWritable sw = (StreamWritable) requestBody;
						connection.addRequestProperty(contentLengthHeader, Integer.toString(sw.size()));
					} else if (requestBody instanceof ContentLengthProvider) {
						ContentLengthProvider clp = (ContentLengthProvider) requestBody;
						long contentLength = clp.getContentLength();
						if (contentLength >= 0) {
							connection.addRequestProperty(contentLengthHeader, Long.toString(contentLength));
						}
					}
				}
				
				connection.connect();
				
				if (hasBody()) {
					Object body = config.get(RequestConfig.BODY);
					if (body != null) {
						OutputStream os = connection.getOutputStream();
	
						if (body instanceof byte[]) {
							os.write((byte[]) body);
						} else if (body instanceof File) {
							File file = (File) body;
							FileInputStream fis = new FileInputStream(file);
							try {
								// The file is copied in 4096-byte chunks, and its stream is closed
								// even if the copy fails.
								IoUtils.copy(fis, -1, os, 4096, null);
							} finally {
								fis.close();
							}
						} else if (body instanceof ByteBuffer) {
							ByteBuffer bb = (ByteBuffer) body;
							// This writes from the backing array at arrayOffset plus position, so
							// the buffer must be array-backed, and its position does not move.
							os.write(bb.array(), bb.arrayOffset() + bb.position(), bb.remaining());
						} else if (body instanceof StreamWritable) {
							((StreamWritable) body).write(os);
						}
	
						// Closing the stream finishes the body before getResponseCode is called.
						os.close();
					}
				}

				// --- read the response code
				responseCode = connection.getResponseCode();

				if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {

					if (followRedirects) {

						// A redirect also falls through to attempts++ below, so each redirect uses
						// up one retry as well.
						this.redirects++;

						// too many redirects: give up
						if (this.redirects >= maxRedirects) {
							// With maxRedirects 30, the loop stops on the 30th redirect with
							// failed still true, so the final state is Error.
							break;
						}

						String location = connection.getHeaderField(locationHeader);

						if (location != null) {
							URL previousUrl = url;
							try {
								// On a bad Location the old URL is restored and the exception
								// reaches the catch below, counting as a failed attempt.
								url = new URL(location);
							} catch (MalformedURLException e) {
								url = previousUrl;
								throw e;
							}
						}
					}

					// --- read the response body
				} else if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {

					// Any exception from the handler is caught below, and the whole request is
					// retried.
					if (responseHandler != null) responseHandler.handleResponse(connection);

					failed = false;
					setState(TaskState.Finished);
					break;
				} else if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
					// A 304 counts as success without reading a body.
					failed = false;
					setState(TaskState.Finished);
					break;
				}

				// --- Retry
			} catch (Throwable e) {

				// --- Retry

			} finally {
				disconnectQuietly();
			}

			attempts++;
			// An interrupt during the delay is ignored, so the loop goes on.
			try {
				if (retryDelay > 0) Thread.sleep(retryDelay);
			} catch (InterruptedException ex2) {}
		}

        // Error is set only while the state is still Started, so a Canceled state is kept and
        // reported as it is.
        if (failed && getState() == TaskState.Started) {
            setState(TaskState.Error);
        }
		
		// The listener is notified once per execute, with whatever state the loop ended in.
		listener.notifyStateChange(this, getState());
	}

	private TaskState getState() {
		synchronized (lock) {
			return this.state;
		}
	}

	@Override
	public final void finalize() {
		// Disconnects a connection left open if this object is collected while still Started; the
		// state is read here without the lock.
		if (connection != null && state == TaskState.Started) {
			try {
				connection.disconnect();
			} catch (Throwable e) {

			}
		}
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the checked exception propagates undeclared; the
		// RuntimeException return type lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}
	
}
