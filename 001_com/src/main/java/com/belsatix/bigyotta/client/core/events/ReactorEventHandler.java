package com.belsatix.bigyotta.client.core.events;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import reactor.core.Reactor;
import reactor.event.Event;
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
        Registry<Consumer<? extends Event<?>>> registry = reactor.getConsumerRegistry();
        for(EventChannels channel:channels) {
            registry.unregister(channel.getDescription());
        }
    }

}
