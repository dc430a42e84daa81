package com.selvirio.stratusphere.data.inspection.processor.copy;

import io.nats.client.Connection;
import io.nats.client.JetStreamApiException;
import io.nats.client.JetStreamManagement;
import io.nats.client.Nats;
import io.nats.client.api.StreamConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

/**
 * Example publisher, the upstream's part: gzips a JSON report and publishes it on a JetStream
 * subject, creating the stream when it is missing.
 * Usage: ReportPublisher <nats url> <stream> <subject> <report.json>
 */
public final class ReportPublisher {

	private ReportPublisher() {
	}

	public static void main(String[] args) throws Exception {
		publish(args[0], args[1], args[2], Files.readAllBytes(Path.of(args[3])), true);
	}

	/**
	 * Any API error from getStreamInfo is taken to mean the stream is missing, and a stream is
	 * then made for this one subject. An existing stream is left as it is.
	 */
	public static void publish(String natsUrl, String stream, String subject, byte[] json, boolean gzip) throws Exception {
		try (Connection connection = Nats.connect(natsUrl)) {
			JetStreamManagement jsm = connection.jetStreamManagement();
			try {
				jsm.getStreamInfo(stream);
			} catch (JetStreamApiException e) {
				jsm.addStream(StreamConfiguration.builder().name(stream).subjects(subject).build());
			}
			// With gzip false the raw JSON bytes are sent, as MessageTest does for plain reports.
			connection.jetStream().publish(subject, gzip ? gzip(json) : json);
		}
	}

	private static byte[] gzip(byte[] data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The stream has to be closed before toByteArray, because closing writes the gzip trailer.
		try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
			gzip.write(data);
		}
		return bytes.toByteArray();
	}
}
