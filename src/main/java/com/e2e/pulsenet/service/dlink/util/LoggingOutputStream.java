/*
 * Collects bytes until a CR or LF, then logs the buffered text as one message at the chosen level;
 * flush and close also log a partial line.
 */
package com.e2e.pulsenet.service.dlink.util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;

/**
 * Output stream that writes each line to a logger at the given level, without its line end.
 */
public class LoggingOutputStream extends OutputStream {

	private final Logger logger;
	private final Level level;
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	public LoggingOutputStream(Logger logger, Level level) {
		this.logger = logger;
		this.level = level;
	}

	@Override
	public synchronized void write(int b) {
		// A CRLF pair gives one message, because the second terminator meets an empty buffer and
		// flush skips it.
		if (b == '\n' || b == '\r') {
			flush();
		} else {
			buffer.write(b);
		}
	}

	@Override
	public synchronized void flush() {
		if (buffer.size() == 0) {
			return;
		}
		// Decoding only whole lines as UTF-8 keeps a multibyte character written across several
		// calls intact.
		String line = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
		buffer.reset();
		switch (level) {
		case ERROR:
			logger.error(line);
			break;
		case WARN:
			logger.warn(line);
			break;
		case INFO:
			logger.info(line);
			break;
		case DEBUG:
			logger.debug(line);
			break;
		// Any level not listed above logs at trace.
		default:
			logger.trace(line);
		}
	}

	@Override
	public void close() {
		flush();
	}
}
