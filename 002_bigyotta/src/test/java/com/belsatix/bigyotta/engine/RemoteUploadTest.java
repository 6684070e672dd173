package com.belsatix.bigyotta.engine;

import static org.assertj.core.api.Assertions.assertThat;

import com.belsatix.bigyotta.client.core.dao.UploadDao;
import com.belsatix.bigyotta.client.core.events.EventChannels;
import com.belsatix.bigyotta.client.core.file.handlers.impl.ApplicationSpecificParamsHandler;
import com.belsatix.bigyotta.client.core.model.UploadEntity;
import com.belsatix.bigyotta.client.core.model.factory.UploadEntityFactory;
import com.belsatix.bigyotta.client.core.status.FileUploadStatus;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class RemoteUploadTest extends EngineTest {

    /** Starts the upload of a URL as the programs do; returns its id */
    private static long remoteUpload(String url) {
        UploadEntity upload = UploadEntityFactory.createRemoteUpload(bean(ApplicationSpecificParamsHandler.class).getUid(), url);
        reactor.publish(EventChannels.CREATE_REMOTE_FILE_UPLOAD_CHANNEL, upload);
        return upload.getUf_id();
    }

    @Test
    void urlServedHereIsImportedByTheController() throws Exception {
        Path file = file(200_000);
        byte[] data = Files.readAllBytes(file);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
            boolean head = exchange.getRequestMethod().equals("HEAD");
            exchange.sendResponseHeaders(200, head ? -1 : data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(head ? new byte[0] : data);
            }
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/" + file.getFileName();
            long id = remoteUpload(url);
            assertThat(bean(UploadDao.class).find(id).getUf_upload_token()).isNotNull();
            await(60, () -> status(id) == FileUploadStatus.SUCCESSFUL);
            assertThat(standIn.receivedFile(url)).isEqualTo(data);
        } finally {
            server.stop(0);
        }
    }

    @Test
    void urlThatDoesNotAnswerFails() throws Exception {
        long id = remoteUpload("http://localhost:" + closedPort() + "/sample.vcf");
        assertThat(status(id)).isEqualTo(FileUploadStatus.FAILED);
    }
}
