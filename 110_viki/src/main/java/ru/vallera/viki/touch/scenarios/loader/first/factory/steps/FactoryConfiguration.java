/*
 * Talks to the factory server over HTTP with JSON bodies. The constructor opens a test session by
 * posting the product barcode and factory number to /test/start, and it keeps the reply. That
 * reply later serves isAlreadyTested, getRequiredTestFields and getProducedDevice. Other methods
 * use the shared client and the 10-second POST settings to finish the test and request an
 * activation key. File downloads go to a temporary catalog through a new client for each download.
 */
package ru.vallera.viki.touch.scenarios.loader.first.factory.steps;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import ru.vallera.pos.start.StartConstants;
import ru.vallera.pos.start.VikiProduct;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.factory.data.KeyActivationRequest;
import ru.vallera.viki.factory.data.KeyActivationResponse;
import ru.vallera.viki.factory.data.TestResult;
import ru.vallera.viki.factory.data.TestSessionID;
import ru.vallera.viki.factory.data.TestStartResponse;
import ru.vallera.viki.factory.data.entities.FieldID;
import ru.vallera.viki.factory.data.entities.ProducedDevice;
import ru.vallera.viki.factory.data.entities.StepID;
import ru.vallera.viki.touch.scenarios.loader.first.factory.FactoryConfigurationException;
import ru.vallera.viki.touch.scenarios.loader.first.factory.FactoryStepException;
import ru.cynelin.start.services.commandline.CommandLine;

public class FactoryConfiguration {

	private final CloseableHttpClient httpClient;
	/**
	 * Holds the /test/start reply. It is null when the reply had no body, and the getters that
	 * read it then fail.
	 */
	private final TestStartResponse startResponse;

	private final RequestConfig postConfig;

	/**
	 * Every download lands in this catalog. FMFirmwareLoadingStep deletes it as the parent of the
	 * BIOS file.
	 */
	private Path firmWareCatalog = StartConstants.TEMP_CATALOG.resolve("tmp_factory");
	private String biosPath = "fmbios.bin";
	/**
	 * kslPath is the local file name and kslUrl is the server path segment. Both depend on the
	 * operating system.
	 */
	private String kslPath = SystemUtils.IS_OS_WINDOWS ? "ksl_windows" : "ksl";
	private String kslUrl = SystemUtils.IS_OS_WINDOWS ? "ksl.exe" : "ksl";
	private String windowsActivatorPath = "windows-activator.zip";
	private String factoryServer;

	private static final int REQUEST_TIMEOUT = 10000;

	/**
	 * Demo entry point: it opens a session for a fixed product and factory number and prints the
	 * object, or a stack trace and null if that fails.
	 */
	public static void main(String[] args) {
		final StepResult stepResult = new StepResult();
		stepResult.setProduct(VikiProduct.TOWER_10_K);
		stepResult.setFactoryNumber("001369");
		FactoryConfiguration factoryConfiguration = null;
		try {
			factoryConfiguration = new FactoryConfiguration(stepResult, "203.0.113.85:8089");
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println(factoryConfiguration);
	}

	public FactoryConfiguration(StepResult stepResult, String factoryServer) {
		this.factoryServer = factoryServer;
		postConfig = RequestConfig.custom()
				.setConnectionRequestTimeout(REQUEST_TIMEOUT)
				.setSocketTimeout(REQUEST_TIMEOUT)
				.setConnectTimeout(REQUEST_TIMEOUT)
				.build();
		httpClient = HttpClients.createDefault();
		// The session key is the product barcode together with the factory number. finishTest
		// rebuilds the same key, so both calls must refer to the same unit.
		final HttpPost post = new HttpPost("http://" + factoryServer + "/test/start");
		post.setConfig(postConfig);
		TestSessionID sessionID = new TestSessionID(stepResult.getProduct().getBarcode(), stepResult.getFactoryNumber());
		final Gson gson = new Gson();
		final Type type = new TypeToken<TestSessionID>() {
		}.getType();
		final HttpEntity startTestRequestEntity = EntityBuilder
				.create()
				.setText(gson.toJson(sessionID, type))
				.setContentType(ContentType.APPLICATION_JSON)
				.build();
		post.setEntity(startTestRequestEntity);
		// Any status other than 200 is turned into ClientProtocolException before the body is
		// parsed.
		final ResponseHandler<TestStartResponse> responseHandler = (final HttpResponse response) -> {
			checkErrorStatus(response);
			final HttpEntity entity = response.getEntity();
			return entity == null ? null : gson.fromJson(EntityUtils.toString(entity), new TypeToken<TestStartResponse>() {
			}.getType());
		};
		try {
			startResponse = httpClient.execute(post, responseHandler);
		} catch (ClientProtocolException e) {
			// Protocol errors, including a non-200 status, are raised with false, and other I/O
			// errors with true. The POST methods below use the same mapping.
			throw new FactoryConfigurationException(e.getMessage(), false);
		} catch (IOException e) {
			throw new FactoryConfigurationException(e.getMessage(), true);
		}
	}

	private void checkErrorStatus(final HttpResponse response) throws IOException {
		if (response.getStatusLine().getStatusCode() != 200) {
			throw new ClientProtocolException(getErrorMessage(response));
		}
	}

	private static String getErrorMessage(HttpResponse response) throws IOException {
		// Example: a body of {"message":"x"} gives "x". A body that is empty or is not a JSON
		// object gives the HTTP reason phrase.
		final String resp = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : null;
		final Map<String, String> res = getResponseFromJSON(resp);
		if (res != null && res.containsKey("message")) {
			return res.get("message");
		}
		return response.getStatusLine().getReasonPhrase();
	}

	public boolean isAlreadyTested() {
		// True when the server already lists a TEST step for this produced device.
		return getProducedDevice().getSteps().containsKey(StepID.TEST);
	}

	public Map<FieldID, String> getRequiredTestFields() {
		return startResponse.getRequiredTestFields();
	}

	public ProducedDevice getProducedDevice() {
		return startResponse.getProducedDevice();
	}

	public void finishTest(final StepResult stepResult) {
		final TestResult result = new TestResult();
		result.setSessionID(new TestSessionID(stepResult.getProduct().getBarcode(), stepResult.getFactoryNumber()));
		// The card, required fields and session key come from the scenario result, so they must be
		// filled in before this call.
		result.setOperatorCard(stepResult.getCard());
		result.setRequiredFields(stepResult.getRequiredFields());
		final HttpPost post = new HttpPost("http://" + factoryServer + "/test/finish");
		post.setConfig(postConfig);
		final Gson gson = new Gson();
		final Type type = new TypeToken<TestResult>() {
		}.getType();
		final HttpEntity startTestRequestEntity = EntityBuilder
				.create()
				.setText(gson.toJson(result, type))
				.setContentType(ContentType.APPLICATION_JSON)
				.build();
		post.setEntity(startTestRequestEntity);
		final HttpClientContext context = HttpClientContext.create();
		try {
			// The reply status is not checked here, so only protocol or I/O errors are reported.
			httpClient.execute(post, context);
		} catch (ClientProtocolException e) {
			throw new FactoryConfigurationException(e.getMessage(), false);
		} catch (IOException e) {
			throw new FactoryConfigurationException(e.getMessage(), true);
		}
	}

	private static void downloadFile(final Path target, final String url)
			throws IOException {
		final HttpGet request = new HttpGet(url);
		// Downloads allow 30 s for the request and socket but only 1 s to connect, unlike the
		// 10-second POST settings.
		request.setConfig(RequestConfig.custom()
				.setConnectionRequestTimeout(30000)
				.setSocketTimeout(30000)
				.setConnectTimeout(1000).build());
		final CloseableHttpClient httpclient = HttpClients.custom().build();
		final HttpClientContext context = HttpClientContext.create();
		final HttpResponse resp = httpclient.execute(request, context);
		final HttpEntity entity = resp.getEntity();
		final int status = resp.getStatusLine().getStatusCode();
		if (status != 200) {
			throw new ClientProtocolException(getErrorMessage(resp));
		}
		final File file = target.toAbsolutePath().toFile();
		try (final FileOutputStream localFileStream = new FileOutputStream(file)) {
			// The body is copied in chunks of up to 1 MiB until the stream ends. Any existing file
			// is overwritten.
			final byte[] buffer = new byte[1024 * 1024];
			int sizeOfChunk;
			while ((sizeOfChunk = entity.getContent().read(buffer)) != -1) {
				localFileStream.write(buffer, 0, sizeOfChunk);
			}
		}
	}

	private static Map<String, String> getResponseFromJSON(final String response) {
		// An empty or null response, or one that cannot be parsed, yields null, and the caller
		// then falls back to the reason phrase.
		if (StringUtils.isNotEmpty(response)) {
			try {
				final Gson gson = new Gson();
				final Type type = new TypeToken<Map<String, String>>() {
				}.getType();
				return gson.fromJson(response, type);
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	public Path downloadBiosFile(final String article) {
		// Example: article A1 is requested from /download/bios/A1 and saved as fmbios.bin in the
		// catalog.
		return downloadFile("bios/" + article, biosPath);
	}

	public Path downloadKSLFile() {
		// On Windows this requests /download/ksl.exe and saves it as ksl_windows. Elsewhere it
		// requests /download/ksl and saves it as ksl.
		return downloadFile(kslUrl, kslPath);
	}

	public Path downloadWindowsActivatorFile() {
		return downloadFile("windows-activator", windowsActivatorPath);
	}

	private Path downloadFile(final String request, final String fileName) {
		final String url = "http://" + factoryServer + "/download/" + request;
		try {
			Files.createDirectories(firmWareCatalog);

			// Any earlier copy is deleted first, so a failed download does not leave the old file
			// behind.
			final Path result = firmWareCatalog.resolve(fileName);
			Files.deleteIfExists(result);
			downloadFile(result, url);
			if (SystemUtils.IS_OS_LINUX) {
				// On Linux the downloaded file is made executable, since the flashing tool is
				// later run from this path.
				VikiBundleManager.getBean(CommandLine.class).execCommand("chmod 777 " + result.toAbsolutePath().toString(), 1000);
			}
			return result;
		} catch (final Exception e) {
			// Every failure, including the directory, delete and chmod steps, is reported with the
			// full URL.
			throw new FactoryStepException("Невозможно скачать файл " + url + " (" + e.getMessage() + ")");
		}
	}

	public String requestActivationKey(final StepResult stepResult) {
		final HttpPost post = new HttpPost("http://" + factoryServer + "/1c/get_activation_key");
		post.setConfig(postConfig);
		// The key is requested by the part number and serial number of the produced device, so
		// that device must already be set in the result.
		final KeyActivationRequest request = new KeyActivationRequest(
				stepResult.getProducedDevice().getProduct().getPartNumber(),
				stepResult.getProducedDevice().getSerialNumber());
		final Gson gson = new Gson();
		final Type type = new TypeToken<KeyActivationRequest>() {
		}.getType();
		final HttpEntity httpEntity = EntityBuilder
				.create()
				.setText(gson.toJson(request, type))
				.setContentType(ContentType.APPLICATION_JSON)
				.build();
		post.setEntity(httpEntity);
		final ResponseHandler<KeyActivationResponse> responseHandler = (final HttpResponse response) -> {
			checkErrorStatus(response);
			final HttpEntity entity = response.getEntity();
			return entity == null ? null : gson.fromJson(EntityUtils.toString(entity), new TypeToken<KeyActivationResponse>() {
			}.getType());
		};
		try {
			KeyActivationResponse response = httpClient.execute(post, responseHandler);
			// A reply with no body gives a null response, and this call then throws
			// NullPointerException.
			return response.getKey();
		} catch (ClientProtocolException e) {
			throw new FactoryConfigurationException(e.getMessage(), false);
		} catch (IOException e) {
			throw new FactoryConfigurationException(e.getMessage(), true);
		}
	}

}
