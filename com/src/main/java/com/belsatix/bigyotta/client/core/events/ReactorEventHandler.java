/*
 * Wraps the injected Reactor so that callers address it by EventChannels values, keyed by each
 * channel's description string. Publish and subscribe must name the same channel for a consumer to
 * receive a payload, and unsubscribeAll drops every consumer on the given channels.
 */
package com.belsatix.bigyotta.client.core.events;

import java.util.ArrayList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import reactor.core.Reactor;
import reactor.event.Event;
import reactor.event.registry.Registration;
import reactor.event.registry.Registry;
import reactor.event.selector.Selectors;
import reactor.function.Consumer;

@Component
public class ReactorEventHandler {

    @Autowired
    private Reactor reactor;

    public void publish(EventChannels channel, Object payload) {
        reactor.notify(channel.getDescription(), Event.wrap(payload));
    }

    public void subscribe(EventChannels channel, Consumer<Event<?>> receiver) {
        reactor.on(Selectors.$(channel.getDescription()), receiver);
    }

    public void unsubscribeAll(EventChannels[] channels) {
        // The registry is shared by the whole Reactor, so this cancels every consumer on each
        // channel, including those that other beans subscribed.
        Registry<Consumer<? extends Event<?>>> registry = reactor.getConsumerRegistry();
        for(EventChannels channel:channels) {
            // unregister(key) of reactor 1.1 removes while iterating and fails on the last registration: cancel each instead
            for (Registration<? extends Consumer<? extends Event<?>>> registration : new ArrayList<>(registry.select(channel.getDescription()))) {
                registration.cancel();
            }
        }
    }

}
