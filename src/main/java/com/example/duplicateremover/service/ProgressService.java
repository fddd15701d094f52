/*
 * Holds the server-sent-event sinks of connected clients and broadcasts progress maps to each of
 * them. The copy-on-write list lets sendProgress iterate while clients register or disconnect.
 */
package com.example.duplicateremover.service;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.http.codec.ServerSentEvent;
import org.springframework.stereotype.Service;

import reactor.core.publisher.FluxSink;

@Service
public class ProgressService {

    private final List<FluxSink<ServerSentEvent<Map<String, Object>>>> sinks = new CopyOnWriteArrayList<>();

    // Register new SSE client; removed again when disconnected
    public void registerSink(FluxSink<ServerSentEvent<Map<String, Object>>> sink) {
        // onDispose returns the same sink, so the entry that gets stored is the one removed when
        // the client stream ends or is cancelled.
        sinks.add(sink.onDispose(() -> sinks.remove(sink)));
    }

    // Send progress to all connected clients
    public void sendProgress(Map<String, Object> data) {
        sinks.forEach(sink -> sink.next(ServerSentEvent.builder(data).build()));
    }
}
