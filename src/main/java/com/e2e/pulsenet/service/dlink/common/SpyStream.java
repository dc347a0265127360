/*
 * Optional trace of DLink traffic to a file. startSpySession opens a new file in the service log
 * directory when the configuration enables spying, and stopSpySession closes it. Each
 * writeToSpyStream call parses the line and appends its timestamp, raw text and description. A
 * null stream field means no session; both write overloads and the start method test it, so writes
 * outside a session are silently dropped. Writes are serialized on the instance, so lines from
 * concurrent callers do not interleave.
 */
package com.e2e.pulsenet.service.dlink.common;

import com.e2e.pulsenet.common.model.dlink.DlinkServiceConfiguration;
import com.e2e.pulsenet.service.dlink.message.DLinkMsg;
import com.e2e.pulsenet.service.dlink.message.DLinkMsgFormatException;
import com.e2e.pulsenet.service.dlink.message.DLinkMsgFormatter;
import com.e2e.stingray.common.log.StingrayEncoder;
import com.e2e.stingray.core.service.ServiceLocator;
import com.e2e.stingray.core.service.configuration.ConfigurationService;
import com.e2e.stingray.core.service.util.ServiceUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes each DLink line, timestamped and followed by its parsed description, to a file in the service log directory.
 */
public class SpyStream {
	
	private static final Logger logger = LoggerFactory.getLogger(SpyStream.class);
	private static final DateTimeFormatter FILENAME_DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss");
	/**
	 * The zone is required because lines are formatted from an Instant, which has no calendar
	 * fields of its own; the filename formatter gets a LocalDateTime and needs none.
	 */
	private static final DateTimeFormatter SPYSTREAM_DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneId.systemDefault());
	private static final String SPYSTREAM_FIELD_SEPARATOR =  "|";
	private static final StingrayEncoder encoder = new StingrayEncoder();
	
	private BufferedOutputStream spyStream;

	/**
	 * A stream given here is used directly, without the configuration check that startSpySession
	 * applies.
	 */
	public SpyStream(BufferedOutputStream spyStream) {
		if (spyStream == null) {
			throw new IllegalArgumentException("Cannot create a spy stream with a nullable stream");
		}
		this.spyStream = spyStream;
	}
	
	public SpyStream() {
	}
	
	public void startSpySession(final InetSocketAddress hostSocketAddr) {
		final DlinkServiceConfiguration configuration = getDlinkServiceConfiguration();
		// BooleanUtils.isTrue treats a null setting as disabled; an already open stream is kept
		// rather than replaced.
		if (!BooleanUtils.isTrue(configuration.isSpyStream()) || spyStream != null) {
			return;
		}
		
		File spyDir = new File(getSpyStreamDir());
		if (!spyDir.exists()) {
			logger.warn("Spystream directory does not exist: " + spyDir.getAbsolutePath() + ". Dlink spystream logging failed to enable.");
			return;
		}

		// The null check comes after the configuration and directory checks, so a null address
		// throws only when spying is enabled and the directory exists.
		if (hostSocketAddr == null) {
			throw new IllegalArgumentException("Tried to start spy session on a nullable host address");
		}
		
		try {
			final String timestamp = FILENAME_DATE_FORMATTER.format(LocalDateTime.now());
			// createTempFile inserts a unique part before the suffix, so host reader1 on port 4000
			// yields a name like <timestamp>_reader1_4000_<random>.txt, and repeated sessions
			// never overwrite each other.
			File tmp = File.createTempFile(timestamp + "_" + hostSocketAddr.getHostName() + "_" + hostSocketAddr.getPort() + "_", ".txt", spyDir);
			spyStream = new BufferedOutputStream(new FileOutputStream(tmp), 300);
			if (logger.isDebugEnabled()) {
				logger.debug("Created spy stream file: {}", tmp.getAbsolutePath());
			}
		} catch (Exception e) {
			// Any failure leaves the stream null, so the session stays off and later writes are
			// skipped.
			if (logger.isDebugEnabled()) {
				logger.debug("Could not start spy stream.", e);
			}
		}		
	}
	
	private DlinkServiceConfiguration getDlinkServiceConfiguration() {
		ConfigurationService configurationService = ServiceLocator.getConfigurationService();
		return configurationService.retrieveConfiguration(DlinkServiceConfiguration.class);
	}

	private String getSpyStreamDir() {
		return ServiceUtils.getLogDir();
	}

	public void stopSpySession() {
		if (spyStream != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Flushing and closing spystream");
			}

			// Closing the buffered stream flushes pending bytes first; resetting the field lets a
			// later startSpySession open a new file.
			IOUtils.closeQuietly(spyStream);
			spyStream = null;
		}
	}
	
	public void writeToSpyStream(final String data) {
		if (spyStream == null || StringUtils.isEmpty(data)) {
			return;
		}
		// Parsing happens before taking the lock, so a slow parse does not hold up other writers.
		String parsedData = parseDlinkMessage(data);
		writeToSpySptream(data, parsedData, new Date());
	}

	public void writeToSpyStream(final String data, final Date date) {
		if (spyStream == null || StringUtils.isEmpty(data)) {
			return;
		}
		String parsedData = parseDlinkMessage(data);
		writeToSpySptream(data, parsedData, date);
	}
	
	private void writeToSpySptream(final String data, final String parsedData, final Date date) {
		synchronized (this) {
			try {
				write(SPYSTREAM_DATE_FORMATTER.format(date.toInstant()));
				write(SPYSTREAM_FIELD_SEPARATOR);
				write(data);
				write(SPYSTREAM_FIELD_SEPARATOR);
				write(parsedData);
				write(System.getProperty("line.separator"));

				spyStream.flush();
			} catch (final Exception ex) {
				// Any write or flush failure ends the session, after which every later line is
				// dropped by the null check.
				logger.warn("Failed to write data into spy stream. Closing spyStream after exception ", ex);
				stopSpySession();
			}
		}
	}
	
	private void write(final String s) throws IOException {
		spyStream.write(encoder.encode(s));
	}
	
	private String parseDlinkMessage(String line) {
		if (StringUtils.isEmpty(line)) {
			return line;
		}
		DLinkMsg message = null;
		try {
			message = DLinkMsgFormatter.parse(line);
		} catch (DLinkMsgFormatException e) {
		}
		// Lines that fail to parse get this placeholder as their description.
		return (message != null) ? message.toString() : " (malformed message) ";
	}
}
