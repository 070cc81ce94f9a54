package com.allatra.twirk;

import com.allatra.twirk.events.TwirkListener;
import com.allatra.twirk.types.twitchMessage.TwitchMessage;
import com.allatra.twirk.types.users.TwitchUserBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A client for Twitch chat: IRC over TLS. It logs in with PASS and NICK, asks for Twitch's tags
 * (CAP REQ), joins one channel, answers PING with PONG, and hands each PRIVMSG to its listeners
 * as a TwitchUser and a TwitchMessage. Made by {@link TwirkBuilder}.
 */
public class Twirk {
	private final TwirkBuilder builder;
	private final List<TwirkListener> listeners = new CopyOnWriteArrayList<>();
	private final TwitchUserBuilder userBuilder = TwitchUserBuilder.getDefault();
	private final CountDownLatch loggedIn = new CountDownLatch(1);
	private volatile boolean welcomed;
	private SSLSocket socket;
	private Writer out;

	Twirk(TwirkBuilder builder) {
		this.builder = builder;
	}

	public void addIrcListener(TwirkListener listener) {
		listeners.add(listener);
	}

	/**
	 * Connects, logs in and joins the channel. Blocks until the server welcomes or refuses the
	 * login, at most 30 seconds.
	 *
	 * @return {@code true} once joined, {@code false} if the login was refused or the connection
	 * 			ended first (listeners then get onDisconnect)
	 */
	public synchronized boolean connect() throws IOException, InterruptedException {
		if( socket != null ) return false;
		socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(builder.server, builder.port);
		SSLParameters params = socket.getSSLParameters();
		params.setEndpointIdentificationAlgorithm("HTTPS");
		socket.setSSLParameters(params);
		out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		Thread reader = new Thread(() -> read(in), "Twirk " + builder.channel);
		reader.setDaemon(true);
		reader.start();

		send("CAP REQ :twitch.tv/tags twitch.tv/commands");
		send("PASS " + builder.oauth);
		send("NICK " + builder.nick);
		if( !loggedIn.await(30, TimeUnit.SECONDS) || !welcomed ) {
			close();
			return false;
		}
		send("JOIN " + builder.channel);
		return true;
	}

	/**
	 * Leaves the channel and ends the connection; listeners get onDisconnect.
	 */
	public synchronized void close() {
		if( socket == null ) return;
		send("PART " + builder.channel);
		try {
			socket.close();
		} catch (IOException ignored) {
		}
	}

	private void send(String line) {
		try {
			synchronized (out) {
				out.write(line + "\r\n");
				out.flush();
			}
		} catch (IOException ignored) {
			// A broken connection ends the reading thread, which reports it.
		}
	}

	private void read(BufferedReader in) {
		try {
			String line;
			while( (line = in.readLine()) != null ) {
				TwitchMessage message = TwitchMessage.parse(line);
				switch( message.getCommand() ) {
					case "PING":
						send("PONG :" + message.getContent());
						break;
					case "001":
						welcomed = true;
						loggedIn.countDown();
						break;
					case "NOTICE":
						// Before the welcome a NOTICE is the refused login.
						loggedIn.countDown();
						break;
					case "PRIVMSG":
						for( TwirkListener l : listeners )
							l.onPrivMsg(userBuilder.build(message), message);
						break;
				}
			}
		} catch (IOException ignored) {
		} finally {
			loggedIn.countDown();
			try {
				socket.close();
			} catch (IOException ignored) {
			}
			for( TwirkListener l : listeners )
				l.onDisconnect();
		}
	}
}
