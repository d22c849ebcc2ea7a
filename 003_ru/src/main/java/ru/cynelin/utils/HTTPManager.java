/*
 * Sends HTTP requests through one shared pooled client and downloads files with resume and MD5
 * checks. The public request methods build a GET, POST or DELETE request and pass it to
 * sendRequest. sendRequest reads the body as UTF-8, checks the content type and status, and lets
 * each caller wrap any failure in its own exception type. downloadFile keeps, deletes or resumes
 * an existing target by its size and MD5, then fetches it with wget or with a ranged HTTP GET, and
 * checks the MD5 afterwards. The checkConnected methods only test whether a connection to a URL
 * can be opened.
 */
package ru.cynelin.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContextBuilder;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.egais.exceptions.EgaisConnectionException;
import ru.vallera.pos.exception.CheckMD5Exception;
import ru.vallera.pos.settings.EgaisSettings;
import ru.vallera.pos.settings.ServerSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.start.services.commandline.CommandLineException;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.time.StopTimer;

@SuppressWarnings({"unchecked", "deprecation"})
public class HTTPManager {

    private static final Logger log = LoggerFactory.getLogger(HTTPManager.class);
    // Must match the whole Content-Disposition value; the group captures the quoted file name used
    // when the download target is a directory.
    private static final Pattern downloadFileNamePattern = Pattern.compile("attachment; filename=\"(.*)\"");

    private static final Gson gson = new Gson();
    // Lets Gson parse an error body into a map from string keys to string values.
    private static final Type typeToken = new TypeToken<Map<String, String>>(){}.getType();
    // Matches a wget progress line in which a space, digits and "% |" appear after at least one
    // leading character; group 1 holds the digits of the percent.
    private static final Pattern WGET_PATTERN = Pattern.compile(".+?\\s(\\d+)%\\s\\|.*");

    // Shared by every sendRequest call. It stays null if the static block fails, and then each
    // request fails when it runs and is wrapped by the calling method.
    private static CloseableHttpClient httpClient;

    static {
        try {
            SSLContextBuilder builder = SSLContexts.custom();
            builder.loadTrustMaterial(null, (x509Certificates, s) -> true);
            SSLContext sslContext = builder.build();
            SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext, SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
            Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create().register("http", PlainConnectionSocketFactory.getSocketFactory()).register("https", sslsf).build();
            // The pool caps concurrent requests; a request beyond the limits waits for a free
            // connection, bounded by the connection request timeout in its RequestConfig.
            PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
            connManager.setMaxTotal(5);//Максимальное количество соединений
            connManager.setDefaultMaxPerRoute(2);//на один маршрут

            httpClient = HttpClients.custom().setConnectionManager(connManager).build();
        } catch (Exception e) {
            log.error("Can't create httpClient", e);
        }
    }

    /**
     * Функция обертка для выполнения post запросов в системе ЕГАИС. Выполняет отправку XML данных в определенном формате и возвращает результат запроса.
     *
     * @param postfixUrl - адрес ресурса к которому обращается метод.
     * @param xml        - данные в формате XML.
     * @param config - настройки соединения (таймауты)
     * @return результат запроса
     */
    public static String requestPostToEgais(String postfixUrl, String xml, RequestConfig config) throws EgaisConnectionException {
        String result;
        try {
            log.debug("Create POST request to {}: {}", postfixUrl, xml);
            HttpPost httpPost = new HttpPost(postfixUrl);
            // Sends the XML as one multipart part named xml_file with file name data.xml.
            // getBytes() uses the platform default charset here, while requestPost uses UTF-8.
            HttpEntity reqEntity = MultipartEntityBuilder.create()
                    .addBinaryBody("xml_file", xml.getBytes(), ContentType.APPLICATION_XML, "data.xml")
                    .build();
            httpPost.setEntity(reqEntity);
            result = sendRequest(httpPost, config);
        } catch (Exception e) {
            // Any failure, including a bad status reported by sendRequest, is logged with only its
            // message and rethrown wrapped in EgaisConnectionException.
            log.error("Unable to POST request on url: {} ({})", postfixUrl, e.getMessage());
            throw new EgaisConnectionException(e);
        }
        return result;
    }

    /**
     * Функция обертка для выполнения post запросов. Выполняет отправку данных и возвращает результат запроса.
     *
     * @param postfixUrl - адрес ресурса к которому обращается метод.
     * @param data - данные в для обмена
     * @param config - настройки соединения (таймауты)
     * @return результат запроса
     */
    public static String requestPost(String postfixUrl, String data, RequestConfig config) throws CashException {
        String result;
        try {
            log.debug("Create POST request to {}: {}", postfixUrl, data);
            HttpPost httpPost = new HttpPost(postfixUrl);

            // The body is the raw UTF-8 bytes of data, and no content type is set on the entity.
            HttpEntity entity = new ByteArrayEntity(data.getBytes(StandardCharsets.UTF_8));
            httpPost.setEntity(entity);
            result = sendRequest(httpPost, config);
        } catch (Exception e) {
            log.error("Unable to POST request on url: {} ({})", postfixUrl, e.getMessage());
            // Same handling as the EGAIS post, except failures are wrapped in CashException.
            throw new CashException(e);
        }
        return result;
    }

    /**
     * Проверка хеш суммы файла
     *
     * @param originalMD5 MD5 исходный, который проверяется
     * @param file        файл
     * @return true, если хеш сумма файла совпадает с проверяемой, иначе false
     * @throws CheckMD5Exception если произошла ошибка вычисления хеш суммы
     */
    public static boolean checkMD5(String originalMD5, Path file) throws CheckMD5Exception {
        try {
            // The whole file is read into memory before hashing, so memory use grows with the file
            // size.
            byte[] bytes = FileUtils.readFileToByteArray(file.toFile());
            String md5 = DigestUtils.md5Hex(bytes);
            // md5Hex returns lowercase hex, so the case-insensitive compare also accepts an
            // uppercase expected value; a null expected value gives false.
            return StringUtils.equalsIgnoreCase(originalMD5, md5);
        } catch (IOException e) {
            // Only a read failure reaches here; a hash mismatch returns false instead.
            throw new CheckMD5Exception("Wrong MD5 for file " + file, e);
        }
    }

    // Same as checkMD5, but a read failure is logged and reported as false, so callers cannot tell
    // an unreadable file from a wrong hash.
    public static boolean checkMD5Quietly(String originalMD5, Path file) {
        try {
            return checkMD5(originalMD5, file);
        } catch (CheckMD5Exception e) {
            log.error("Checking md5 failed", e);
        }
        return false;
    }

    /**
     * Функция обертка для выполнения GET запросов. Выполняет GET запрос и возвращает результат.
     *
     * @param postfixUrl - адрес ресурса к которому обращается метод.
     * @param config - настройки соединения (таймауты)
     * @return результат запроса
     */
    public static String requestGet(String postfixUrl, RequestConfig config, boolean logResponse) throws EgaisConnectionException {
        // Passing null for the expected types turns the content-type check off, as an empty set
        // does.
        return requestGet(postfixUrl, config, logResponse, null);
    }

    public static String requestGet(String postfixUrl, RequestConfig config, boolean logResponse, Set<String> expectedContentTypes) throws EgaisConnectionException {
        String result;
        try {
            // logResponse only decides whether the body is written to the log; it does not change
            // the result.
            result = sendRequest(new HttpGet(postfixUrl), config, logResponse, expectedContentTypes);
        } catch (Exception e) {
            log.error("Unable to GET request on url: {} ({})", postfixUrl, e.getMessage());
            throw new EgaisConnectionException(e);
        }
        return result;
    }

    /**
     * Функция обертка для выполнения DELETE запросов.
     *
     * @param postfixUrl - адрес ресурса к которому обращается метод.
     * @param config - настройки соединения (таймауты)
     */
    public static void requestDelete(String postfixUrl, RequestConfig config) throws EgaisConnectionException {
        try {
            // The response body is discarded; only a thrown failure matters to the caller.
            sendRequest(new HttpDelete(postfixUrl), config);
        } catch (Exception e) {
            log.error("Unable to DELETE request on url: {} ({})", postfixUrl, e.getMessage());
            throw new EgaisConnectionException(e);
        }
    }

    /**
     * Производит загрузку файла по http URL на файловую систему устройства
     *  @param target  файл, в который необходимо сохранить загруженное содержимое
     * @param size    размер файла в байтах
     * @param md5     md5 файла для проверки
     * @param url     URL, по которому расположен файл
     * @param percentConsumer потребитель процента загрузки
     */
    public static void downloadFile(Path target, long size, String md5, String url, Consumer<Integer> percentConsumer) throws IOException, CheckMD5Exception {
        // Example with an expected size of 1000: an existing 1000-byte file with a matching MD5
        // returns at once. A 1000-byte file with a wrong MD5, or a 1200-byte file, is deleted. A
        // 600-byte file is kept, so the download resumes from byte 600.
        if (Files.exists(target)) {
            long downloadedSize = Files.size(target);
            log.debug("File {} already exist, downloaded size is {} and original size is {}", target, downloadedSize, size);
            if (downloadedSize == size && checkMD5Quietly(md5, target)) {
                log.debug("File {} already fully downloaded and has correctly MD5. Download is not required", target);
                return;
            } else if (downloadedSize >= size) {
                log.warn("File {} already downloaded, but has wrong MD5 or overdownloaded. Deleting wrong file and continue download", target);
                Files.delete(target);
            }
        }
        Files.createDirectories(target.getParent());

        // Test mode forces the plain HTTP path even on Linux.
        if (!DebugUtils.isTestMode() && SystemUtils.IS_OS_LINUX) {
            downloadFileLinux(target, url, percentConsumer);
        } else {
            downloadFileWindows(target, url, percentConsumer);
        }
        // Checked after either download path. A finished file with wrong content throws but stays
        // on disk; the next call deletes it once its size reaches the expected size.
        if (!checkMD5Quietly(md5, target)) {
            throw new CheckMD5Exception("Wrong MD5 for file " + target);
        }
    }

    private static void downloadFileLinux(Path target, String url, Consumer<Integer> percentConsumer) throws IOException {
        StopTimer timer = new StopTimer();
        try {
            // wget -c continues a partial target file. Each output line is logged at trace level,
            // and lines that match the progress pattern report their percent to the consumer.
            VikiBundleManager.getBean(CommandLine.class).execCommand( "wget -c -O " + target + ' ' + url, 0L, s -> {
                log.trace(s);
                Matcher matcher = WGET_PATTERN.matcher(s);
                if (matcher.matches()) {
                    percentConsumer.accept(Integer.parseInt(matcher.group(1)));
                }
            });
        } catch (CommandLineException e) {
            log.error("Error on download file on linux", e);
            // Wrapped so callers only have to handle IOException.
            throw new IOException(e);
        } finally {
            log.debug("Download from {} to {} in {}", url, target, timer.getElapsedTimeAsString());
        }
    }

    private static void downloadFileWindows(Path target, String url, Consumer<Integer> percentConsumer) throws IOException {
        StopTimer timer = new StopTimer();
        // Bytes already on disk decide the Range header, so the server is asked only for the rest.
        long downloaded = Files.exists(target) ? Files.size(target) : 0;
        HttpGet request = new HttpGet(url);
        // Allows 30 seconds to get a connection and between reads, but only 1 second to connect.
        request.setConfig(RequestConfig.custom()
                .setConnectionRequestTimeout(30000)
                .setSocketTimeout(30000)
                .setConnectTimeout(1000)
                .build());
        if (downloaded > 0) {
            request.addHeader("Range", "bytes=" + downloaded + '-');
        }
        // Uses its own default client, so the shared pool limits and the static SSL setup do not
        // apply to this request.
        CloseableHttpClient httpclient = HttpClients.createDefault();
        HttpClientContext context = HttpClientContext.create();
        HttpResponse resp = httpclient.execute(request, context);
        log.debug("Connected to {}", url);
        HttpEntity entity = resp.getEntity();
        if (entity == null) {
            throw new ClientProtocolException("Wrong response. Entity is null");
        }
        int statusCode = resp.getStatusLine().getStatusCode();
        if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_PARTIAL_CONTENT) {
            String response = EntityUtils.toString(entity, StandardCharsets.UTF_8);
            // The error text prefers the JSON "message" and appends "path". For example,
            // {"message":"Not found","path":"/f"} gives "Not found (path: /f)". Bodies that are
            // not JSON fall back to the reason phrase.
            Map<String, String> res =  getResponseFromJSON(response);
            String errorMessage = resp.getStatusLine().getReasonPhrase();
            if (res != null) {
                if (res.containsKey("message")) {
                    errorMessage = res.get("message");
                }
                if (res.containsKey("path")) {
                    errorMessage += " (path: " + res.get("path") + ')';
                }
            }
            throw new ClientProtocolException(errorMessage);
        }
        // A directory target takes its file name from the Content-Disposition header; for example,
        // attachment; filename="a.zip" resolves to the file a.zip inside the target directory.
        if (Files.isDirectory(target)) {
            Matcher matcher = downloadFileNamePattern.matcher(resp.getFirstHeader("Content-Disposition").getValue());
            if (matcher.matches()) {
                target = target.resolve(matcher.group(1));
            } else {
                throw new ClientProtocolException("Unknown filename to download");
            }
        }
        // Opens in append mode when the file exists, so resumed bytes follow the bytes already
        // saved; otherwise the file is created.
        try (OutputStream localFileStream = new FileOutputStream(target.toFile(), Files.exists(target))) {
            // For a ranged reply the content length covers only the remaining bytes, so adding
            // downloaded gives the full size. An unknown length of -1 makes the condition false,
            // and nothing is written.
            long fileSize = entity.getContentLength() + downloaded;
            if (downloaded < fileSize) {
                int bufferSize = SettingsManager.getSettings(ServerSettings.class).getDownloadBufferSize();
                byte[] buffer = new byte[bufferSize];
                int percent = 0;
                long amountComplete = downloaded;
                log.debug("Start downloading from {} to {}. Starting from {} bytes. Buffer size is {} bytes",
                        url, target, amountComplete, bufferSize);
                percentConsumer.accept(percent);
                int sizeOfChunk;
                while ( (sizeOfChunk = entity.getContent().read(buffer)) != -1 ) {
                    localFileStream.write(buffer, 0, sizeOfChunk);
                    amountComplete += sizeOfChunk;
                    // Example: 600 of 1000 bytes done, then a 250-byte chunk gives 850/1000, which
                    // is 85. The percent only rises, the consumer is called once for each new
                    // whole percent, and each multiple of ten is logged.
                    int p = (int) (((double) amountComplete / fileSize) * 100);
                    if (p > percent) {
                        percent = p;
                        if (percent % 10 == 0) {
                            log.trace("{} {}% downloaded", target.getFileName(), StringUtils.leftPad(String.valueOf(percent), 3));
                        }
                        percentConsumer.accept(percent);
                        // Pauses briefly after each newly reported percent.
                        ThreadUtils.sleep(10);
                    }
                }
            }
        } finally {
            log.debug("Download from {} to {} in {}", url, target, timer.getElapsedTimeAsString());
        }
    }

    // Returns null for null, empty or unparsable text, so callers keep their fallback message.
    private static Map<String, String> getResponseFromJSON(String response) {
        if (StringUtils.isNotEmpty(response)) {
            try {
                return gson.fromJson(response, typeToken);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    private static String sendRequest(HttpRequestBase request, RequestConfig config) throws Exception {
        // These defaults log the response body and skip the content-type check.
        return sendRequest(request, config, true, Collections.emptySet());
    }

    private static String sendRequest(HttpRequestBase request, RequestConfig config, boolean logResponse, Set<String> expectedContentTypes) throws Exception {
        request.setConfig(config);
        // Request headers are joined only for the debug log line.
        String header = Stream.of(request.getAllHeaders()).map(h -> h.getName() + " : " + h.getValue()).collect(Collectors.joining("\n"));
        log.debug("Executing request {}" + (StringUtils.isNotBlank(header) ? "\nHeaders: " + header : ""), request.getRequestLine());
        try (CloseableHttpResponse resp = httpClient.execute(request)) {
            Header[] allHeaders = resp.getAllHeaders();
            if (allHeaders != null) {
                log.debug("Response headers:\n{}", Arrays.stream(allHeaders).map(h -> h.getName() + '=' + h.getValue()).collect(Collectors.joining("\n")));
            }
            HttpEntity responseEntity = resp.getEntity();
            // The whole body is read into a string before the status checks, so error bodies can
            // be logged and parsed into messages.
            String response = responseEntity != null ? EntityUtils.toString(responseEntity, StandardCharsets.UTF_8) : null;
            if (logResponse) {
                logResponse(request, response);
            }
            // A missing entity or content type falls back to text/plain for the checks below.
            String actualType = getContentType(responseEntity).getMimeType();
            EntityUtils.consumeQuietly(responseEntity);
            int status = resp.getStatusLine().getStatusCode();
            // The content-type check runs before the status check, so an unexpected type throws
            // even on an error status.
            if (expectedContentTypes != null && !expectedContentTypes.isEmpty() && !expectedContentTypes.contains(actualType)) {
                throw new ClientProtocolException(String.format("Unexpected content type. Expected %s, actual %s", expectedContentTypes, actualType));
            }
            // JSON replies fail on any status other than 200. The message comes from "message",
            // then "localizedErrorMessage", and otherwise from the reason phrase.
            if (ContentType.APPLICATION_JSON.getMimeType().equals(actualType)) {
                if (status != HttpStatus.SC_OK) {
                    String message = resp.getStatusLine().getReasonPhrase();
                    Map<String, String> res =  getResponseFromJSON(response);
                    if (res != null) {
                        if (res.containsKey("message")) {
                            message = res.get("message");
                        } else if (res.containsKey("localizedErrorMessage")) {
                            message = res.get("localizedErrorMessage");
                        }
                    }
                    throw new HttpException(message);
                }
            } else if ((status < 200 || status >= 400) && status != HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                throw new ClientProtocolException("Unexpected response status: " + status + ' ' + response);
            }
            return response;
        }
    }

    private static ContentType getContentType(HttpEntity responseEntity) {
        return Optional.ofNullable(ContentType.getOrDefault(responseEntity)).orElse(ContentType.DEFAULT_TEXT);
    }

    // GET bodies are logged at trace level and bodies of other methods at debug level.
    private static void logResponse(HttpRequestBase request, String response) {
        if (request instanceof HttpGet) {
            log.trace("result:");
            log.trace(response);
            log.trace("====================================================");
        } else {
            log.debug("result:");
            log.debug(response);
            log.debug("====================================================");
        }
    }

    // With isTestMode set, URLs listed in EgaisSettings.EGAIS_URLS skip the check entirely.
    public static void checkHttpsConnected(URL url, int timeout, boolean isTestMode) throws IOException {
        checkConnected(url, timeout, isTestMode);
    }

    public static void checkConnected(URL url, int timeout) throws IOException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            // The timeout bounds only the connect step. A connect timeout arrives as
            // SocketTimeoutException, which is not a ConnectException and so propagates without
            // being logged.
            conn.setConnectTimeout(timeout);
            conn.connect();
            // For https, an SSLHandshakeException is taken as proof the host answered, and the
            // method then returns normally. A connect with no handshake failure reaches this line
            // and is reported as an SSLException instead.
            if (StringUtils.equalsIgnoreCase(url.getProtocol(), "https")) {
                throw new SSLException("Error while check " + url + ". SSLHandshakeException has not acquired");
            }
        } catch (SSLHandshakeException ignored) {
            log.debug("Check connected to https url {} finished successful", url);
        } catch (ConnectException e) {
            log.warn("Error while check {}: {}", url, e.getMessage());
            throw e;
        } catch (SSLException e) {
            // Also catches the SSLException thrown just above, so that case is logged at error
            // level before it propagates.
            log.error("Error in check connected", e);
            throw e;
        } finally {
            if (conn != null) {
                // Closes the connection on every path, including the successful handshake-failure
                // path.
                conn.disconnect();
            }
        }
    }

    private static void checkConnected(URL url, int timeout, boolean isTestMode) throws IOException {
        // Matches the exact URL string, so a URL that differs from the listed addresses only by a
        // trailing slash is still checked.
        if (isTestMode && Arrays.stream(EgaisSettings.EGAIS_URLS).collect(Collectors.toList()).contains(url.toString())) {
            return;
        }
        checkConnected(url, timeout);
    }

    public static void checkConnected(URL url, Duration timeout) throws IOException {
        // The cast to int wraps for durations longer than Integer.MAX_VALUE milliseconds.
        checkConnected(url, (int) timeout.toMillis());
    }
}
