/*
 * Bridges a TCP connection to HTTP request and response objects, so one thread can receive packets
 * while a handler thread reads the request and writes the response. Incoming bytes enter through
 * feedRequestData, and request getters block on requestLock until the headers are parsed. Response
 * bytes queued by appendResponseContent leave through pollPacket, and space is freed as
 * setExpectedAck reports acknowledged bytes. initialize must run before any accessor. Otherwise
 * checkConnected throws DisconnectException. close, finishRequest and finishResponse mark both
 * sides complete and wake every waiter.
 */
package com.telmevo.pcf.core.network.http;

import com.telmevo.commons.log.Log;
import com.telmevo.pcf.core.network.DisconnectException;
import com.telmevo.pcf.core.network.ipstack.Packet;
import com.telmevo.pcf.core.network.ipstack.TcpConnection;

import java.io.IOException;
import java.util.Hashtable;

/**
 * 基于TCP连接的HTTP连接实现。
 */
public final class HttpConnection extends TcpConnection implements IPcfHttpConnectionAlias {
	
	/**
	 * 因为处理Request和Response Body时的线程安全问题，而提供的
	 * 处理Request时用到的线程同步对象。
	 */
	private Object requestLock = new Object();
	
	/**
	 * 因为处理Request和Response Body时的线程安全问题，而提供的
	 * 处理Response时用到的线程同步对象。
	 */
	private Object responseLock = new Object();
	
	/**
	 * 因为处理Request Header与Body时的线程同步问题，而提供的
	 * 线程同步对象。
	 */
	private Object bufferLock = new Object();
	

	/**
	 * 因为处理Response Header 与内容之间的线程同步问题，而提供的
	 * 线程同步对象。
	 */	
	private Object contentLock = new Object();
	
	/**
	 * 存放请求数据的实例。
	 */
	private HttpRequest request;
	
	/**
	 * 存放响应数据的实例。
	 */
	private HttpResponse2 response;
	
	/**
	 * 构造函数，用于构造一个HttpConnection对象
	 * @param remoteIp 连接对端的地址
	 * @param remotePort 连接对段的端口
	 * @param localIp 连接本端的地址
	 * @param localPort 连接本端的端口
	 */
	public HttpConnection(int localIp, int remoteIp,
			int localPort, int remotePort) {
		// Request and response stay null until initialize is called, so the connection reports
		// itself as disconnected until then.
		super(localIp, remoteIp, localPort, remotePort);
	}

	/**
	 * 添加一个Response的Header。
	 * @param name Header的名称
	 * @param value Header的值
	 * @throws IOException 当Response的Header已经发送给对端时
	 * @throws DisconnectException 当连接已经中断时
	 */
	@Override
	public final void setResponseHeader(String name, String value)
			throws IOException, DisconnectException {
		// Headers can only change while they are still unsent, and the headers-parsed flag is what
		// records that they were sent.
		checkConnected();
		if (response.isHeaderParsed()) {
			throw new IOException("You should set Header before response header sent.");
		}
		response.setHeader(name, value);
	}
	
	/**
	 * 添加一段数据到Response的Body中。
	 * @param b 添加到Body中的字节数组
	 * @return 所有内容写入后返回true
	 * @throws IOException 发送数据出现异常时
	 * @throws DisconnectException 当连接已经中断时
	 */
	@Override
	public final boolean appendResponseContent(byte[] b) throws IOException,
			DisconnectException {
		// Passes the full array length, so the whole array is queued.
		return appendResponseContent(b, b.length);
	}
	
	/**
	 * 添加一段数据到Response的Body中。
	 * @param b 添加到Body中的字节数组
	 * @param length 要添加的Body内容的长度
	 * @return 所有内容写入后返回true
	 * @throws IOException 发送数据出现异常时
	 * @throws DisconnectException 当连接已经中断时
	 */
	@Override
	public final boolean appendResponseContent(byte[] b, int length) throws IOException, DisconnectException {
		// The empty check is on the array itself, not on length, so an empty array returns true
		// even before headers are sent.
		if (b.length == 0) return true;
		checkConnected();
		if (!response.isHeaderParsed()) {
			throw new IOException("You should send headers before content.");
		}
		// Each pass writes as much as the response buffer accepts. It then waits on contentLock
		// until setExpectedAck frees space or finishResponse ends the response. For example, with
		// length 3000, a first write of 1000 leaves i at 1000 and the thread waits. After an
		// acknowledgement, the next write takes the remaining 2000 and the method returns true.
		if (!response.isComplete()) {
			int i = 0;
			while (true) {
				// These checks run again after every wake-up, because close or finishResponse may
				// have ended the connection or the response while this thread waited.
				checkConnected();
				if (!response.isHeaderParsed()) {
					throw new IOException("You should send headers before content.");
				}
				if (response.isComplete()) {
					throw new IOException("Response has already finished.");
				}
				synchronized(contentLock) {
					// writeRange's result is added to i, so it counts the bytes taken starting at
					// offset i.
					i += this.response.writeRange(b, i,
							length);
					if (i < length) {
						try {
							contentLock.wait();
						} catch(InterruptedException e) {
							Log.d("TcpConnection", e.toString());
						}
					} else {
						return true;
					}
				}
			}
		}
		throw new IOException("Response has already finished.");
	}
	
	/**
	 * 检查此连接是否还正常连接着。
	 * @throws DisconnectException 当连接已经不在连接状态或未初始化时
	 */
	private void checkConnected() throws DisconnectException {
		// State 0, or a missing request or response (before initialize), counts as disconnected.
		if ((getState() == (short)0) || (request == null) || (response == null)) {
			throw new DisconnectException();
		}
	}

	/**
	 * 关闭此连接，同时结束请求和响应。
	 */
	@Override
	public final void close() {
		// The TCP side closes first. Each finish call then has its own try, so a failure ending
		// the request still lets the response be finished.
		super.close();

		try {
			finishRequest();
		} catch (IOException e) {
			Log.d("TcpConnection", e.toString());
		}
		
		try {
			finishResponse();
		} catch (IOException e) {
			Log.d("TcpConnection", e.toString());
		}
	}
	
	/**
	 * 将请求处理结束，并唤醒等待请求数据的线程。
	 * @throws IOException 当结束请求失败时
	 */
	public final void finishRequest() throws IOException {
		if (request != null)
			try {
			// A request whose headers never arrived still gets a buffer, sized from the send
			// window, before it is written out.
			if (!request.isHeaderParsed()) parseParameters();
			// Returning here still runs the finally block, so an already complete request is
			// marked again and its waiters are woken.
			if (request.isComplete()) return;
			request.writeRequest();
		} finally {
			// Forcing both flags true lets any getter that wakes see a finished request instead of
			// waiting again.
			request.markHeadersParsed();
			request.markComplete();
			synchronized(requestLock) {
				requestLock.notifyAll();
			}
			synchronized(bufferLock) {
				bufferLock.notifyAll();
			}
		} else {
			// With no request, waiters are still woken, so they can reach checkConnected and get
			// DisconnectException.
			synchronized(requestLock) {
				requestLock.notifyAll();
			}
			synchronized(bufferLock) {
				bufferLock.notifyAll();
			}
		}
	}
	
	/**
	 * 结束Response，并唤醒等待Response的线程。
	 */
	@Override
	public final void finishResponse() throws IOException {
		if (response != null)
			try {
				// Gives the response its buffer, sized from the receive window, if headers were
				// never prepared, so finish has storage to work with.
				if (!response.isHeaderParsed()) prepareHeaders();
				if (response.isComplete()) return;
				long currentTime = System.currentTimeMillis();
				Log.i("TcpConnection", "finishResponse for Remote PORT: " + getRemotePort());
				response.finish();
			} finally {
				// Marking both flags unblocks appendResponseContent: its next pass sees a complete
				// response and throws instead of waiting.
				response.markHeadersParsed();
				response.markComplete();
				synchronized(responseLock) {
					responseLock.notifyAll();
				}
				synchronized(contentLock) {
					contentLock.notifyAll();
				}
			}
		else {
			synchronized(responseLock) {
				responseLock.notifyAll();
			}
			synchronized(contentLock) {
				contentLock.notifyAll();
			}
		}
	}
	
	/// <requestFunctions>
	/**
	 * 获取请求的上下文路径。
	 * @return 请求处理的Servlet路径
	 * @throws DisconnectException 当请求已经提前被终止时
	 */
	@Override
	public final String getContextPath() throws DisconnectException {
		checkConnected();
		// This pattern repeats in every request getter. If headers are not yet parsed, the thread
		// waits once on requestLock. feedRequestData or finishRequest wakes it. Then the
		// connection is checked again, because the wake-up may come from close.
		if (!request.isHeaderParsed()) {
			synchronized(requestLock) {
				try {
					requestLock.wait();
				} catch(InterruptedException e) {
					Log.d("TcpConnection", e.toString());
				}
			}
		}
		checkConnected();
		return request.getPath();
	}
	
	/**
	 * 返回请求连接的主机的Host信息。
	 * @return 请求的主机名
	 * @throws DisconnectException 当连接已经中断时
	 */
	@Override
	public final String getHost() throws DisconnectException {
		checkConnected();
		if (!request.isHeaderParsed()) {
			synchronized(requestLock) {
				try {
					requestLock.wait();
				} catch(InterruptedException e) {
					Log.d("TcpConnection", e.toString());
				}
			}
		}
		checkConnected();
		return request.getHost();
	}
	
	/**
	 * 返回请求连接的方法，如：POST/GET/HEAD/TRACE……
	 * @return 请求连接的方法
	 * @throws DisconnectException 当连接已经中断时
	 */
	@Override
	public final String getMethod() throws DisconnectException {
		checkConnected();
		if (!request.isHeaderParsed()) {
			synchronized(requestLock) {
				try {
					requestLock.wait();
				} catch(InterruptedException e) {
					Log.d("TcpConnection", e.toString());
				}
			}
		}
		checkConnected();
		return request.getMethod();
	}
	
	/**
	 * 获取请求连接的含有的参数信息。
	 * @param key 参数的关键字
	 * @return 对应某一个参数的值
	 * @throws DisconnectException 当连接已中断时
	 */
	@Override
	public final String getParameter(String key) throws DisconnectException {
		checkConnected();
		if (!request.isHeaderParsed()) {
			synchronized(requestLock) {
				try {
					requestLock.wait();
				} catch(InterruptedException e) {
					Log.d("TcpConnection", e.toString());
				}
			}
		}
		checkConnected();
		synchronized(requestLock) {
			// Form-encoded bodies carry parameters, so after the headers this waits a second time,
			// until finishRequest marks the whole body received.
			if ("application/x-www-form-urlencoded".equals(request.getContentType().toLowerCase())
				&& !request.isComplete()) {
				try {
					requestLock.wait();
				} catch (InterruptedException e) {
					Log.d("TcpConnection", e.toString());
				}
			}
		}
		checkConnected();
		return request.getParameter(key);
	}
	
	/**
	 * 获取请求连接的所有参数信息(在getParameter函数内有详细说明)
	 * @return 一个Hashtable，包含所有参数的信息
	 */
	@Override
	public final Hashtable getParameters() throws DisconnectException {
		checkConnected();
		if (!request.isHeaderParsed()) {
			synchronized(requestLock) {
				try {
					requestLock.wait();
				} catch(InterruptedException e) {
					Log.d("TcpConnection", e.toString());
				}
			}
		}
		checkConnected();
		synchronized(requestLock) {
			// This uses the same second wait as getParameter, so form-encoded body parameters are
			// present before the table is returned.
			if ("application/x-www-form-urlencoded".equals(request.getContentType().toLowerCase())
				&& !request.isComplete()) {
				try {
					requestLock.wait();
				} catch (InterruptedException e) {
					Log.d("TcpConnection", e.toString());
				}
			}
		}
		checkConnected();
		return request.getParameters();
	}
	
	
	/**
	 * 获取请求连接的QueryString
	 * @return 返回请求连接对应的QueryString
	 * @throws DisconnectException 当连接断开时
	 */
	@Override
	public final String getQueryString() throws DisconnectException {
		checkConnected();
		if (!request.isHeaderParsed()) {
			synchronized(requestLock) {
				try {
					requestLock.wait();
				} catch(InterruptedException e) {
					Log.d("TcpConnection", e.toString());
				}
			}
		}
		checkConnected();
		return request.getQueryString();
	}
	
	
	/**
	 * 等待请求Header解析完成后，设置请求的QueryString。
	 * @throws DisconnectException 当连接断开时
	 */
	public final void setQueryString(String queryString) throws DisconnectException {
		checkConnected();
		// Waiting for header parsing means the value is set after the request line is parsed.
		if (!request.isHeaderParsed()) {
			synchronized(requestLock) {
				try {
					requestLock.wait();
				} catch(InterruptedException e) {
					Log.d("TcpConnection", e.toString());
				}
			}
		}
		checkConnected();
		request.setQueryString(queryString);
	}
	
	
	/**
	 * 获取请求连接的QueryString的参数
	 * @param key QueryString的参数关键字
	 * @return 参数的具体内容
	 * @throws DisconnectException 当连接断开时
	 */
	@Override
	public final String getQueryParameter(String key) throws DisconnectException {
		checkConnected();
		// No connection check follows this wait, so the request's current query data is returned
		// even if the wake-up came from close.
		if (!request.isHeaderParsed()) {
			synchronized(requestLock) {
				try {
					requestLock.wait();
				} catch(InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return request.getQueryParameter(key);
	}
	
	/**
	 * 获取请求连接中QueryString的所有参数(参看getQueryParameter函数)
	 * @return 一个Hashtable保存的所有的Query参数
	 * @throws DisconnectException 当连接断开时
	 */
	@Override
	public final Hashtable getQueryParameters() throws DisconnectException {
		checkConnected();
		// As in getQueryParameter, the result is read straight after the wait, with no second
		// connection check.
		if (!request.isHeaderParsed()) {
			synchronized(requestLock) {
				try {
					requestLock.wait();
				} catch(InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return request.getQueryParameters();
	}
	
	/**
	 * 获取请求中得Boundary的值，通过这个值获取文件上传中分段中的数据
	 * @return Boundary的内容
	 * @throws DisconnectException 当连接断开时
	 */
	@Override
	public final String getRequestBoundary() throws DisconnectException {
		checkConnected();
		if (!request.isHeaderParsed()) {
			synchronized(requestLock) {
				try {
					requestLock.wait();
				} catch(InterruptedException e) {
					Log.d("TcpConnection", e.toString());
				}
			}
		}
		checkConnected();
		return request.getBoundary();
	}
	
	/**
	 * 获取请求数据的编码
	 * @return 编码方式，如：GBK/GB2312/UTF-8等等
	 * @throws DisconnectException 当连接已中断时
	 */
	public final String getRequestCharacterEncoding() throws DisconnectException {
		checkConnected();
		if (!request.isHeaderParsed()) {
			synchronized(requestLock) {
				try {
					requestLock.wait();
				} catch(InterruptedException e) {
					Log.d("TcpConnection", e.toString());
				}
			}
		}
		checkConnected();
		return request.getCharset();
	}
	
	/**
	 * 获取请求数据长度
	 * @return 请求数据的长度
	 * @throws DisconnectException 当连接当中断时
	 */
	@Override
	public final int getRequestContentLength() throws DisconnectException {
		checkConnected();
		if (!request.isHeaderParsed()) {
			synchronized(requestLock) {
				try {
					requestLock.wait();
				} catch(InterruptedException e) {
					Log.d("TcpConnection", e.toString());
				}
			}
		}
		checkConnected();
		return request.getContentLength();
	}
	
	/**
	 * 获取请求数据的类型
	 * @return 返回数据的类型
	 * @throws DisconnectException 连接断开时
	 */
	@Override
	public final String getRequestContentType() throws DisconnectException {
		checkConnected();
		if (!request.isHeaderParsed()) {
			synchronized(requestLock) {
				try {
					requestLock.wait();
				} catch(InterruptedException e) {
					Log.d("TcpConnection", e.toString());
				}
			}
		}
		checkConnected();
		return request.getContentType();
	}
	
	/**
	 * 获取请求的头部数据
	 * @param key HEADER的关键字信息
	 * @return HEADER对应的值
	 * @throws DisconnectException 连接断开时
	 */
	@Override
	public final String getRequestHeader(String key) throws DisconnectException {
		checkConnected();
		if (!request.isHeaderParsed()) {
			synchronized(requestLock) {
				try {
					requestLock.wait();
				} catch(InterruptedException e) {
					Log.d("TcpConnection", e.toString());
				}
			}
		}
		checkConnected();
		return request.getHeader(key);
	}
	
	/**
	 * 获取请求的所有头部数据
	 * @return 返回请求的所有HEADER的键值对应关系
	 * @throws DisconnectException 连接已断开时
	 */
	@Override
	public final Hashtable getRequestHeaders() throws DisconnectException {
		checkConnected();
		if (!request.isHeaderParsed()) {
			synchronized(requestLock) {
				try {
					requestLock.wait();
				} catch(InterruptedException e) {
					Log.d("TcpConnection", e.toString());
				}
			}
		}
		checkConnected();
		return request.getHeaders();
	}
	
	
	/**
	 * 初始化连接中携带的数据
	 */
	public final void initialize(boolean isHTTPS) {
		// Creating fresh objects also clears the state of any earlier exchange. The HTTPS flag is
		// stored in the request and later read back by isSsl.
		request = new HttpRequest(isHTTPS);
		response = new HttpResponse2();
	}
	
	/**
	 * 返回请求是否已处理完
	 * @return 有新的请求数据时返回false，否则返回true
	 */
	public final boolean isRequestComplete() {
		// A missing request reports complete, so pollers do not wait on a connection that was
		// never initialized.
		return (request != null)?request.isComplete():true;
	}
	
	/**
	 * 返回请求的Header是否已处理完
	 * @return 有新的请求Header数据时返回false，否则返回true
	 */
	public final boolean isRequestReady() {
		return (request != null)?request.isHeaderParsed():true;
	}
	
	/**
	 * 读取请求中的内容
	 * @param length 要读取的数据长度
	 * @return 读取到的字节数组，GET请求时返回空数组
	 * @throws DisconnectException 连接已断开时
	 */
	@Override
	public final byte[] readRequestContent(int length) throws DisconnectException {
		checkConnected();
		if (!request.isHeaderParsed()) {
			synchronized(requestLock) {
				try {
					requestLock.wait();
				} catch(InterruptedException e) {
					Log.d("TcpConnection", e.toString());
				}
			}
		}
		checkConnected();
		// A GET yields an empty array without touching the body buffer.
		if (request.getMethod().toUpperCase().equals("GET")) {
			Log.d("TcpConnection", "No content for GET request.");
			return new byte[0];
		} else {
			synchronized(requestLock) {
				// A form-encoded POST body is read only after the whole body has arrived, matching
				// the wait in getParameter.
				if ((request.getMethod().toUpperCase().equals("POST")) &&
					(request.getContentType().toLowerCase().equals("application/x-www-form-urlencoded")) &&
					(!request.isComplete())) {
					try {
						requestLock.wait();
					} catch(InterruptedException e) {
						Log.d("TcpConnection", e.toString());
					}
				}
			}
			checkConnected();
			synchronized(requestLock) {
				// If the buffer is empty and more data is still due, the thread waits once for
				// feedRequestData or finishRequest. It may still return fewer bytes than
				// requested, or none.
				if ((!request.isComplete()) && (request.available() == 0)) {
					try {
						requestLock.wait();
					} catch (InterruptedException e) {
						Log.d("TcpConnection", e.toString());
					}
				}
			}
			byte[] b = request.read(length);
			// Reading frees buffer space, so the advertised window grows back to the request's
			// free space. bufferLock waiters are woken as well.
			setWindow(request.freeSpace());
			synchronized(bufferLock) {
				bufferLock.notifyAll();
			}
			return b;
		}
	}
	
	/**
	 * 向连接中添加数据，当接收到完整的Header时调用notifyAll向其他线程发出通知
	 * @param b 添加进连接中的字节数组
	 * @return 请求数据写入的返回值
	 * @throws IOException 添加数据过程中出现异常时
	 */
	public final int feedRequestData(byte[] b) throws IOException {
		// Every chunk that arrives is checked, so header getters are released as soon as the chunk
		// that completes the headers has been written.
		int i = request.write2(b);
		if (request.isHeaderParsed()) {
			synchronized(requestLock) {
				requestLock.notifyAll();
			}
		}
		// The window shrinks with the buffer. At zero, an ACK is requested so the peer learns it
		// must pause sending.
		setWindow(request.freeSpace());
		if (getWindow() == 0) setAckRequested(true);
		return i;
	}
	/// </requestFunctions>
	
	/// <responseFunctions>
	/**
	 * 发送出错信息，会结束Header的发送。
	 * @param paramInt 出错的状态代码
	 * @param paramString 出错的详细信息
	 * @throws IOException 发送Header出错时
	 * @throws DisconnectException 连接已断开时
	 */
	@Override
	public final void sendError(int paramInt, String paramString)
			throws IOException, DisconnectException {
		// Marking the request finished stops readers from waiting for body data after an error.
		request.markHeadersParsed();
		request.markComplete();
		response.setStatusCode(paramInt);
		response.setReasonPhrase(paramString);
		// This runs before sendResponseHeaders because prepareHeaders sizes the response buffer
		// from the receive window. The error response therefore gets the 10240-byte minimum.
		setReceiveWindow(10240);
		// An IOException here, such as headers already sent, is dropped. The finally block still
		// ends the response in every case.
		try {
			sendResponseHeaders();
			return;
		} catch (IOException e) {//IOException ignored
		} finally {
			finishResponse();
		}
	}
	
	/**
	 * 发送Response的Header。
	 * @throws IOException 当已经发送过Header数据时
	 * @throws DisconnectException 当连接已中断时
	 */
	@Override
	public final void sendResponseHeaders() throws IOException,
			DisconnectException {
		checkConnected();
		if (response.isHeaderParsed()) {
			throw new IOException("You have already sent Header.");
		}
		// Headers go into the buffer that prepareHeaders allocated. writeFrom is called until its
		// returned counts cover all header bytes.
		prepareHeaders();
		Log.i("TcpConnection", "SendResponseHeaders for port: " + getRemotePort());
		byte[] data = response.toBytes();
		int offset = 0;
		while (offset < data.length) {
			offset += response.writeFrom(data, offset);
		}
		// Setting this flag afterwards closes the header setters and lets appendResponseContent
		// start writing the body.
		response.markHeadersParsed();
	}
	
	/**
	 * 设置Response数据的编码。
	 * @param paramString 编码，GBK/GB2312/UTF-8等等
	 * @throws IOException 当Response的Header已经发送给对端时
	 */
	@Override
	public final void setResponseCharacterEncoding(String paramString)
			throws IOException {
		if (response.isHeaderParsed()) {
			throw new IOException(
					"You should set CharacterEncoding before response header sent.");
		}
		response.setCharset(paramString);
	}
	
	/**
	 * 设置Response数据的长度
	 * @param paramInt 数据长度
	 * @throws IOException 当Response的Header已经发送给对端时
	 */
	@Override
	public final void setResponseContentLength(int paramInt) throws IOException {
		if (response.isHeaderParsed()) {
			throw new IOException(
					"You should set ContentLength before response header sent.");
		}
		response.setContentLength(paramInt);
	}

	/**
	 * 设置Response数据的类型
	 * @param paramString 数据的类型：如xhtml/plain/wml/pdf等等
	 * @throws IOException 当Response的Header已经发送给对端时
	 */
	@Override
	public final void setResponseContentType(String paramString)
			throws IOException {
		if (response.isHeaderParsed()) {
			throw new IOException(
					"You should set ContentType before response header sent.");
		}
		response.setContentType(paramString);
	}
	
	/**
	 * 设置Response状态码
	 * @param paramInt Response的状态码，如：200 OK/404 Not Found 等等
	 * @throws IOException 当Response的Header已经发送给对端时
	 */
	@Override
	public final void setStatusCode(int paramInt) throws IOException {
		if (response.isHeaderParsed()) {
			throw new IOException(
					"You should set StatusCode before response header sent.");
		}
		// startTime comes from the superclass. The log shows how long the handler took before it
		// chose a status.
		long currentTime = System.currentTimeMillis();
		Log.d("TcpConnection", "PL: remote PORT: " + getRemotePort() + " start to response at " + currentTime);
		Log.d("TcpConnection", "PL: Time cost between handling and responsing at remote PORT: " + getRemotePort()
				+ " is " + (currentTime - startTime));
		response.setStatusCode(paramInt);
	}
	
	/**
	 * 设置Response状态说明
	 * @param paramString 对状态码的描述
	 * @throws IOException 当Response的Header已发送给对端时
	 */
	@Override
	public final void setStatusMessage(String paramString) throws IOException {
		if (response.isHeaderParsed()) {
			throw new IOException(
					"You should set StatusMessage before response header sent.");
		}
		response.setReasonPhrase(paramString);
	}
	
	/**
	 * 设置Response数据的缓冲区大小
	 * @param paramInt 缓冲区大小
	 * @throws IOException 当Response的Header已经发送给对端时
	 */
	@Override
	public final void setResponseBufferSize(int paramInt) throws IOException {
		if (response.isHeaderParsed()) {
			throw new IOException(
					"You should set buffer size level before response header sent..");
		}
		// The size is clamped to 10240–65535 and stored as the receive window. For example, 4096
		// becomes 10240 and 100000 becomes 65535. prepareHeaders later sizes the response buffer
		// from this window, so it must be set before headers are sent.
		if (paramInt < 10240) {
			paramInt = 10240;
		} else if (paramInt > 65535) {
			paramInt = 65535;
		}
		setReceiveWindow(paramInt);
	}
	
	/**
	 * 在处理请求时调用
	 */
	public final void parseParameters() {
		// The request buffer is sized from the current send window. finishRequest calls this when
		// headers never arrived.
		request.allocate(getSendWindow());
	}
	
	/**
	 * 在发送Response的Header前调用
	 */
	private void prepareHeaders() {
		response.allocate(getReceiveWindow());
	}
	
	/**
	 * 更新期望的ACK序号，并按新确认的字节数扩大Response的发送窗口
	 */
	@Override
	public final void setExpectedAck(int paramInt) {
		// The difference between the new and the previous expected ACK is how many response bytes
		// the peer just confirmed. For example, moving from 1000 to 1500 gives 500. Those 500 are
		// dropped from the response with skip, and writers blocked in appendResponseContent are
		// woken to use the space.
		int i = paramInt - getExpectedAck();
		super.setExpectedAck(paramInt);
		if ((response != null) && (i > 0)) {
			response.skip(i);
			synchronized(contentLock) {
				contentLock.notifyAll();
			}
			
		}
		// Every ACK update pushes the retransmit deadline 5000 ms ahead, whether or not new bytes
		// were confirmed.
		setRetransmitDeadline(System.currentTimeMillis() + 5000);
	}
	/// </responseFunctions>

	/**
	 * 返回Response是否还有待发送的数据
	 */
	@Override
	public final boolean hasStreamData() {
		// Unread response bytes are the data still waiting to be packed into outgoing packets by
		// pollPacket.
		return response.hasUnread();
	}

	/**
	 * 获取一个新的Packet
	 * @return 由Response数据生成的Packet
	 */
	@Override
	public final Packet pollPacket() {
		// Packets are cut from the response's unread data.
		return nextPacket(response);
	}

	/**
	 * 返回是否是使用HTTPS SSL连接
	 * @return 使用HTTPS为true，否则为false
	 * @throws DisconnectException 连接已被中断时
	 */
	@Override
	public final boolean isSsl() throws DisconnectException {
		checkConnected();
		// The flag is read only after header parsing, with the same wait as the other request
		// getters.
		if (!request.isHeaderParsed()) {
			synchronized(requestLock) {
				try {
					requestLock.wait();
				} catch(InterruptedException e) {
					Log.d("TcpConnection", e.toString());
				}
			}
		}
		checkConnected();
		return request.isSsl();
	}

	/**
	 * 连接未中止且Response已结束、没有待发送的数据时返回true
	 */
	@Override
	public final boolean isClosing() {
		// A connection is closing only if it is not aborted, the response is complete, and no
		// buffered or unread bytes remain. A missing response passes each response test.
		return (!isAborted()) && ((response != null)?response.isComplete():true) &&
			((response != null)?response.available():0) == 0 && ((response == null) || !response.hasUnread());
	}
}
