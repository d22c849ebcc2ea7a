/*
 * Uploads a log file by HTTP PUT on a background executor while a second task watches for a user
 * interrupt. publish submits publishInner, waits for it and rethrows whatever exception it
 * returned. initInterruptListener polls the predicate and cancels the upload when it returns true,
 * which publish reports as CancellationException.
 */
package ru.cynelin.start.server.hub;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.mashape.unirest.request.HttpRequestWithBody;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.function.Predicate;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.DigestUtils;

import ru.vallera.viki.executors.CoreExecutor;
import ru.cynelin.server.exceptions.BaseServerException;
import ru.cynelin.utils.time.StopTimer;

public class LogPublisher {

    private static final Logger log = LoggerFactory.getLogger(LogPublisher.class);

    private static final String MD5_HEADER = "ETag";

    public static void publish(Path logFile,
                               String url,
                               Map<String, String> headers,
                               Map<String, String> queries,
                               Predicate<Void> interruptPredicate)
            throws Exception {
        Future<Exception> publishingTask =
                CoreExecutor.getExecutor().submit(() -> {
                    try {
                        publishInner(logFile, url, headers, queries);

                        return null;
                    } catch (Exception ex) {
                        return ex;
                    }
                });

        try {
            initInterruptListener(publishingTask, interruptPredicate);

            // Blocks until the upload ends; if the listener cancelled it, get throws
            // CancellationException.
            Exception result = publishingTask.get();

            if (result != null) {
                throw result;
            }
        } catch (InterruptedException | CancellationException ignore) {
            // An interrupt of this thread and a cancellation by the listener both end as one
            // CancellationException with a fixed message.
            throw new CancellationException("Операция прервана");
        }
    }

    private static void publishInner(Path logFile,
                                     String url,
                                     Map<String, String> headers,
                                     Map<String, String> queries)
            throws Exception {

        StopTimer stopTimer = new StopTimer();

        byte[] logBody;

        try {
            // The whole file is read into memory, so the digest and the body are computed from the
            // same bytes.
            logBody = Files.readAllBytes(logFile);
        } catch (IOException ioe) {
            log.error("Unable to read log", ioe);

            throw ioe;
        }

        // The hex MD5 of the body is sent in the ETag header.
        String logMD5 = DigestUtils.md5DigestAsHex(logBody);

        HttpRequestWithBody request = Unirest.put(url)
                .header(MD5_HEADER, logMD5);

        // Null or empty maps are skipped; otherwise each entry becomes a header, or a query
        // parameter below.
        if (!CollectionUtils.isEmpty(headers)) {
            headers.forEach(request::header);
        }

        if (!CollectionUtils.isEmpty(queries)) {
            queries.forEach(request::queryString);
        }

        HttpResponse<String> response;

        try {
            response = request.body(logBody).asString();
        } catch (UnirestException ue) {
            throw new BaseServerException("Unable to send request", ue);
        }

        // ожидается 201 Created
        if (response.getStatus() != 201) {
            // Any status other than 201, including 200, is treated as failure.
            throw new BaseServerException("Unsuccessful response status " + response.getStatus());
        }

        log.debug("log file exported to {} in {}, file size is {}",
                url,
                stopTimer.getElapsedTimeAsString(),
                FileUtils.byteCountToDisplaySize(logBody.length));
    }

    private static void initInterruptListener(Future<Exception> publishingTask,
                                              Predicate<Void> interruptPredicate) {
        CoreExecutor.getExecutor().execute(() -> {

            // Checks the predicate over and over without pausing until the upload finishes; after
            // cancel the future reports done, so the loop ends.
            while (!publishingTask.isDone() && !publishingTask.isCancelled()) {
                if (interruptPredicate.test(null)) {
                    // Passing true interrupts the worker thread if the upload is still running.
                    publishingTask.cancel(true);
                }
            }
        });
    }
}
