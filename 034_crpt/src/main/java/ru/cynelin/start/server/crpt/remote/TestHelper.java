/*
 * Stub server helper that answers outgoing requests locally instead of over the network. Each
 * request type becomes a canned or randomly filled response object, which is serialized to JSON
 * through the server mapper and parsed back via createResponseObject, so callers get the same
 * conversion as with real replies. Document creation returns an ID at once, and a background task
 * fills the documents map in two stages; document-info polls read that map and drop finished
 * entries. Tests can preset code-check and full-info answers through the setters, and each preset
 * is used by the next matching request only.
 */
package ru.cynelin.start.server.crpt.remote;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;

import ru.vallera.viki.executors.CoreExecutor;
import ru.cynelin.domain.BaseRequest;
import ru.cynelin.edo.ParsedExciseBarcode;
import ru.cynelin.server.exceptions.BaseServerException;
import ru.cynelin.server.exceptions.CRPTException;
import ru.cynelin.start.server.DefaultServerMapper;
import ru.cynelin.start.server.crpt.CRPTServerHelper;
import ru.cynelin.start.server.crpt.domain.AuthKeyRequest;
import ru.cynelin.start.server.crpt.domain.AuthKeyResponse;
import ru.cynelin.start.server.crpt.domain.AuthSimpleSignInRequest;
import ru.cynelin.start.server.crpt.domain.AuthSimpleSignInResponse;
import ru.cynelin.start.server.crpt.domain.BaseResponse;
import ru.cynelin.start.server.crpt.domain.CdnInfoRequest;
import ru.cynelin.start.server.crpt.domain.CdnInfoResponse;
import ru.cynelin.start.server.crpt.domain.CheckHealthRequest;
import ru.cynelin.start.server.crpt.domain.CheckHealthResponse;
import ru.cynelin.start.server.crpt.domain.CodesCheckRequest;
import ru.cynelin.start.server.crpt.domain.CodesCheckResponse;
import ru.cynelin.start.server.crpt.domain.DocumentCreateRequest;
import ru.cynelin.start.server.crpt.domain.DocumentInfoRequest;
import ru.cynelin.start.server.crpt.domain.DocumentInfoResponse;
import ru.cynelin.start.server.crpt.domain.FullInfoRequest;
import ru.cynelin.start.server.crpt.domain.FullInfoResponse;
import ru.cynelin.start.server.crpt.domain.NativeResponse;
import ru.cynelin.start.server.crpt.domain.PermissiveAccessRequest;
import ru.cynelin.start.server.crpt.domain.PermissiveAccessResponse;
import ru.cynelin.start.server.crpt.objects.CdnInfo;
import ru.cynelin.start.server.crpt.objects.CheckCodeInfo;
import ru.cynelin.start.server.crpt.objects.DocumentStatus;
import ru.cynelin.start.server.crpt.objects.FullInfo;
import ru.cynelin.start.server.crpt.objects.GoodsAttribute;
import ru.cynelin.start.server.exception.HttpStatus;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.time.Now;

public class TestHelper extends CRPTServerHelper {

    /**
     * Document states keyed by the generated ID. It is a concurrent map because the background
     * task writes while request threads read and remove.
     */
    private final Map<String, DocumentInfoResponse> documents = new ConcurrentHashMap<>();
    /**
     * One-shot preset for the next code check, cleared once it is returned.
     */
    private CodesCheckResponse codesCheckResponse;
    /**
     * One-shot preset for the next full-info request, cleared once it is returned.
     */
    private FullInfoResponse fullInfoResponse;
    /**
     * Inner unit count copied from the last preset code check. The default full-info reply turns
     * it into a volume attribute, and it is then reset to null.
     */
    private Long tareAmount;

    public TestHelper(DefaultServerMapper mapper) {
        super(mapper);
    }

    /**
     * Dispatches on the request's runtime type, and the first matching branch builds the response.
     * Any failure other than an existing CRPTException is rewrapped with only its message, so
     * callers see one exception type.
     */
    @Override
    public <T, R extends BaseRequest<T>> T postRequestForObject(R request) throws BaseServerException {
        try {
            Object o = null;

            if (request instanceof AuthKeyRequest) {
                o = new AuthKeyResponse().setCrptData(RandomStringUtils.randomAlphanumeric(10));
            } else if (request instanceof AuthSimpleSignInRequest) {
                o = new AuthSimpleSignInResponse().setToken(RandomStringUtils.randomAlphabetic(10592));
            } else if (request instanceof PermissiveAccessRequest) {
                o = new PermissiveAccessResponse(UUID.randomUUID().toString());
            } else if (request instanceof CodesCheckRequest) {
                o = getNextCodesCheckResponse((CodesCheckRequest) request);
            } else if (request instanceof DocumentCreateRequest) {
                // The ID is returned before any map entry exists, so an immediate info poll gets
                // 404 until the first background write, about five seconds later.
                final String docId = UUID.randomUUID().toString();

                //документ запустился и ещё в обработке
                CoreExecutor.runAsync(() -> {
                    ThreadUtils.sleep(Duration.ofSeconds(5));
                    documents.put(docId, new DocumentInfoResponse()
                            .setType(((DocumentCreateRequest) request).getType().name())
                            .setStatus(DocumentStatus.IN_PROGRESS)
                            .setErrorDescription(""));

                    //спустя 5 секунд провержаем его на ошибки и возвращаем ОК
                    ThreadUtils.sleep(Duration.ofSeconds(5));
                    documents.put(docId, new DocumentInfoResponse()
                            .setType(((DocumentCreateRequest) request).getType().name())
                            .setStatus(DocumentStatus.CHECKED_OK)
                            .setErrorDescription(""));
                }, TestHelper.class);

                // One-second pause before replying. The raw ID string is returned directly as T,
                // bypassing serialization and createResponseObject.
                ThreadUtils.sleep(Duration.ofSeconds(1));
                return (T) docId; //в ответ возвращаем только ID документа
            }

            // Reached for request types with no branch; the plain Exception is turned into a
            // CRPTException below.
            if (o == null) {
                throw new Exception("Not implements response for " + request.getClass().getSimpleName());
            }

            // Round trip through JSON, so the object is decoded into the request's declared
            // response type rather than returned as built.
            final String responseString = getServerMapper().getMapper().writeValueAsString(o);
            return createResponseObject(responseString, request.getResponseType());
        } catch (CRPTException e) {
            throw e;
        } catch (Exception e) {
            throw new CRPTException(e.getMessage());
        }
    }

    /**
     * The default reply holds one FullInfo with a fixed attribute valued "120" and, when
     * tareAmount is set, a volume attribute placed first. Example: a tareAmount of 30000 gives
     * "30" by integer division by 1000, and 1500 gives "1". A null tareAmount maps to null, which
     * the nonNull filter drops.
     */
    private BaseResponse getNextFullInfoResponse() {
        final FullInfoResponse defaultResponse = new FullInfoResponse()
                .setResult(Collections.singletonList(
                        new FullInfo().setGoodAttrs(Stream.of(
                                Optional.ofNullable(tareAmount)
                                        .map(amount -> new GoodsAttribute(15784, "Объём продукции в единице упаковки", Long.valueOf(amount / 1000).toString(), "л"))
                                        .orElse(null),
                                new GoodsAttribute(23052, "Предельный срок реализации после вскрытия кеги", "120", "сут; дн")
                        )
                                .filter(Objects::nonNull)
                                .collect(Collectors.toList())
                        )
                ));

        //Чтобы послать пэрэд запросом именно то что надо
        final FullInfoResponse response = Optional.ofNullable(fullInfoResponse).orElse(defaultResponse);

        // Clearing both makes presets one-shot. The next call falls back to the default without
        // the volume attribute unless a new code-check preset is set.
        fullInfoResponse = null;
        tareAmount = null;
        return response;
    }

    /**
     * The default reply describes only the first requested code, so the codes list must be
     * non-empty. It marks the code valid, found, owned and unsold, expiring one month ahead, with
     * GTIN and group taken from the parsed barcode. Beer codes get an inner unit count of 30000
     * and a sold count of 0; other codes leave both null.
     */
    private BaseResponse getNextCodesCheckResponse(CodesCheckRequest request) {
        final String cis = request.getCodes().get(0);
        final ParsedExciseBarcode parsedCis = ParsedExciseBarcode.of(cis);
        final CodesCheckResponse defaultResponse = new CodesCheckResponse(UUID.randomUUID().toString(), String.valueOf(Now.zonedDateTime().toEpochSecond()), false, Collections.singletonList(
                new CheckCodeInfo()
                        .setCis(cis)
                        .setValid(true)
                        .setVerified(true)
                        .setBlocked(false)
                        .setFound(true)
                        .setOwner(true)
                        .setUtilised(false)
                        .setSold(false)
                        .setExpireDate(Now.localDateTime().plusMonths(1))
                        .setGtin(parsedCis.getProductCode())
                        .setGroupIds(Collections.singletonList(parsedCis.getCrptGroup().getCrptCode()))
                        .setInnerUnitCount(parsedCis.isBeer() ? 30 * 1000L : null)
                        .setSoldUnitCount(parsedCis.isBeer() ? 0L : null)));

        // The preset wins over the default, but the default is still built and the first code
        // still parsed.
        final CodesCheckResponse response = Optional.ofNullable(codesCheckResponse).orElse(defaultResponse);

        codesCheckResponse = null;
        return response;
    }

    /**
     * Picks how to turn JSON text into the result. String targets get the raw text, NativeResponse
     * subtypes go through createAnyData or become a new empty instance when the text is null or
     * empty, and everything else defers to the parent.
     */
    @Override
    protected <T> T createResponseObject(String response, Class<T> responseClass) throws InstantiationException, IllegalAccessException, IOException {
        if (responseClass.isAssignableFrom(String.class)) { //В этом случае нам выбрали "Распарсить это как строку" - отлично, верим на слово
            return (T) response;
        } else if (NativeResponse.class.isAssignableFrom(responseClass)) {
            if (StringUtils.isEmpty(response)) {
                return responseClass.newInstance();
            }

            return getServerMapper().createAnyData(response, responseClass);
        } else {
            return super.createResponseObject(response, responseClass);
        }
    }

    /**
     * Uses the same dispatch, JSON round trip and exception wrapping as the POST path, for read
     * requests.
     */
    @Override
    public <T, R extends BaseRequest<T>> T getRequestForObject(R request) throws BaseServerException {
        try {
            Object o = null;

            if (request instanceof DocumentInfoRequest) {
                final DocumentInfoRequest r = (DocumentInfoRequest) request;
                // A null here means the ID was never created, is not yet written by the background
                // task, or was already finished and removed.
                final DocumentInfoResponse result = documents.get(r.getDocId());
                if (result == null) {
                    throw new CRPTException(HttpStatus.getStatusText(404), 404); //Не нашли запись по docId, возвращаем 404 ошибку
                }
                if (result.getStatus() != DocumentStatus.IN_PROGRESS) { //если задача завершила работу, удаляем её из отслеживаемых
                    documents.remove(r.getDocId());
                }
                o = result;
            } else if (request instanceof FullInfoRequest) {
                o = getNextFullInfoResponse();
            } else if (request instanceof AuthKeyRequest) {
                // Unlike the POST variant, the random key data is uppercased.
                o = new AuthKeyResponse().setCrptData(RandomStringUtils.randomAlphanumeric(10).toUpperCase());
            } else if (request instanceof CdnInfoRequest) {
                // Returns the same fixed list of three CDN entries on every call.
                o = new CdnInfoResponse().setCdnInfoList(Arrays.asList(
                        new CdnInfo("https://cdn01.am.crptech.ru:20001"),
                        new CdnInfo("https://cdn02.am.crptech.ru:20001"),
                        new CdnInfo("https://cdn03.am.crptech.ru:20001")
                ));
            } else if (request instanceof CheckHealthRequest) {
                // The first value is random from 50 inclusive to 200 exclusive.
                o = new CheckHealthResponse(RandomUtils.nextInt(50, 200), "ok", 0);
            }

            if (o == null) {
                throw new Exception("Not implements response for " + request.getClass().getSimpleName());
            }

            final String responseString = getServerMapper().getMapper().writeValueAsString(o);

            return createResponseObject(responseString, request.getResponseType());
        } catch (CRPTException e) {
            throw e;
        } catch (Exception e) {
            throw new CRPTException(e.getMessage());
        }
    }

    /**
     * Stores a one-shot code-check reply and copies the first code's inner unit count into
     * tareAmount for the next default full-info reply. With no codes, tareAmount keeps its
     * previous value.
     */
    public void setCodesCheckResponse(CodesCheckResponse codesCheckResponse) {
        this.codesCheckResponse = codesCheckResponse;
        if (codesCheckResponse.getCodes() != null && !codesCheckResponse.getCodes().isEmpty()) {
            this.tareAmount = codesCheckResponse.getCodes().iterator().next().getInnerUnitCount();
        }
    }

    /**
     * The preset replaces the whole default, including any volume attribute derived from
     * tareAmount.
     */
    public void setFullInfoResponse(FullInfoResponse fullInfoResponse) {
        this.fullInfoResponse = fullInfoResponse;
    }

}
