// Stand-in for the platform's persistence: reads and writes the JSON files of the data folder (system property stingray.data).
package com.e2e.stingray.core.service;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One JSON file per record: {@code <data folder>/<folder>/<name>.json}. Files are read at each call; writes replace the
 * file atomically and are logged at INFO.
 */
public final class DataFolder {
	private static final Logger logger = LoggerFactory.getLogger(DataFolder.class);
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.registerModule(new JavaTimeModule())
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.enable(SerializationFeature.INDENT_OUTPUT);

	private DataFolder() {
	}

	public static ObjectMapper mapper() {
		return MAPPER;
	}

	public static Path root() {
		return Paths.get(System.getProperty("stingray.data", "stubs/data"));
	}

	/** The record's file; path separators in the name are replaced so that it stays inside the folder. */
	public static Path file(String folder, String name) {
		return root().resolve(folder).resolve(name.replaceAll("[/\\\\]", "_") + ".json");
	}

	/** The record, or null when its file does not exist. */
	public static <T> T read(String folder, String name, Class<T> type) {
		Path file = file(folder, name);
		return Files.isRegularFile(file) ? readFile(file, type) : null;
	}

	/** Every record of the folder, in file name order. */
	public static <T> List<T> readAll(String folder, Class<T> type) {
		Path dir = root().resolve(folder);
		if (!Files.isDirectory(dir)) {
			return new ArrayList<>();
		}
		try (Stream<Path> files = Files.list(dir)) {
			return files.filter(f -> f.getFileName().toString().endsWith(".json")).sorted()
					.map(f -> readFile(f, type)).collect(Collectors.toList());
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot list " + dir, e);
		}
	}

	public static synchronized void write(String folder, String name, Object value) {
		Path file = file(folder, name);
		try {
			Files.createDirectories(file.getParent());
			Path tmp = Files.createTempFile(file.getParent(), ".", ".tmp");
			MAPPER.writeValue(tmp.toFile(), value);
			Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			logger.info("wrote {}/{}: {}", folder, file.getFileName(),
					MAPPER.writer().without(SerializationFeature.INDENT_OUTPUT).writeValueAsString(value));
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot write " + file, e);
		}
	}

	/** Read-modify-write under one lock: {@code change} gets the stored record (null when absent) and returns the new one. */
	public static synchronized <T> void update(String folder, String name, Class<T> type, UnaryOperator<T> change) {
		write(folder, name, change.apply(read(folder, name, type)));
	}

	private static <T> T readFile(Path file, Class<T> type) {
		try {
			return MAPPER.readValue(file.toFile(), type);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read " + file, e);
		}
	}
}
