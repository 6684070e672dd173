/*
 * Pauses an upload after its first bytes arrive, then makes the connectivity probe's path
 * unreachable. A resume while the probe is down must move no bytes; once the probe answers again
 * the file must arrive whole.
 */
package com.belsatix.bigyotta.engine;

import static org.assertj.core.api.Assertions.assertThat;

import com.belsatix.bigyotta.client.core.beans.ConnectivityCheckBean;
import com.belsatix.bigyotta.client.core.constants.AppConstants;
import com.belsatix.bigyotta.client.core.events.EventChannels;

import java.net.URI;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ConnectivityTest extends EngineTest {

    /** Slow by the engine's own timing: 5 failed probes 10 s apart open the circuit, it half-opens 30 s later */
    @Test
    void openCircuitHoldsTheUsfsUntilTheProbeAnswersAgain() throws Exception {
        ConnectivityCheckBean connectivity = bean(ConnectivityCheckBean.class);
        Path file = file(1_000_000);
        long id = upload(file);
        await(30, () -> received(file) > 0);
        reactor.publish(EventChannels.PAUSE_UPLOAD_CHANNEL, id);
        int held = steady(file);
        try (AutoCloseable probeDown = unreachable(URI.create(AppConstants.CONNECTION_CHECK_URL).getPath())) {
            // The 90 s cover 5 failed probes 10 s apart, plus margin.
            await(90, () -> !connectivity.isInternetAlive());
            reactor.publish(EventChannels.RESUME_UPLOAD_CHANNEL, id);
            assertThat(steady(file)).isEqualTo(held);
        }
        await(90, connectivity::isInternetAlive);
        assertDelivered(file, id);
    }
}
