/*
 * Builds the Welcome API specification by running ApiGenerator over each request and response
 * type, which writes example JSON files and one JSON schema per type. The generator's target
 * folder is shared state: each setApiFolder call redirects every generate call after it. The first
 * two types therefore land in one subfolder and the remaining four in another. Each lambda
 * receives that folder and returns an Example pairing a generated object with its file path.
 */
package ru.cynelin.loyalty.welcome.api;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.RandomUtils;

import ru.cynelin.loyalty.domain.welcome.ApproveRequest;
import ru.cynelin.loyalty.domain.welcome.CalculationRequest;
import ru.cynelin.loyalty.domain.welcome.CalculationResponse;
import ru.cynelin.loyalty.domain.welcome.ClientInfoRequest;
import ru.cynelin.loyalty.domain.welcome.ClientInfoResponse;
import ru.cynelin.loyalty.domain.welcome.DiscardRequest;
import ru.cynelin.loyalty.domain.welcome.classes.BonusOperationType;
import ru.cynelin.loyalty.domain.welcome.classes.ClientData;
import ru.cynelin.loyalty.domain.welcome.classes.PurchaseData;

public class API {

    public static void main(String[] args) {
        // Every output path is resolved under this fixed root on drive D.
        Path specFolder = Paths.get("D:", "Welcome");

        ApiGenerator apiGenerator = new ApiGenerator();

        // Must come before the generate calls below, because ApiGenerator reads the folder both
        // when applying each example supplier and when placing the schema file.
        apiGenerator.setApiFolder(specFolder.resolve("Данные о клиенте"));
        // Phone numbers are "7921" plus seven random digits, giving an 11-digit string such as
        // 79211234567; the two examples differ only in whether purchase data wraps the client
        // data.
        apiGenerator.generate(ClientInfoRequest.class,
                d -> new Example(ClientInfoRequest.generate(PurchaseData.generate(ClientData.generate("7921" + RandomStringUtils.randomNumeric(7)), null)), d.resolve("Example_Request_WithCheck.json")),
                d -> new Example(ClientInfoRequest.generate(ClientData.generate("7921" + RandomStringUtils.randomNumeric(7))), d.resolve("Example_Request_WithoutCheck.json"))
        );
        // The bonus amount is a random long from 1000 up to but excluding 100000, shifted two
        // places left. So 12345 becomes 123.45, and values span 10.00 to 999.99.
        apiGenerator.generate(ClientInfoResponse.class,
                d -> new Example(ClientInfoResponse.generate(null, BigDecimal.valueOf(RandomUtils.nextLong(1_000, 100_000)).movePointLeft(2)), d.resolve("Example_Response_Bonuses.json")),
                d -> new Example(ClientInfoResponse.generate(BigDecimal.valueOf(10.0), null), d.resolve("Example_Response_Discount.json")),
                d -> new Example(ClientInfoResponse.generate(null, null), d.resolve("Example_Response_Error.json"))
        );

        // Switches the folder, so the calculation, approve and discard files below go to the
        // second subfolder.
        apiGenerator.setApiFolder(specFolder.resolve("Расчет скидок"));
        apiGenerator.generate(CalculationRequest.class,
                d -> new Example(CalculationRequest.generate(null), d.resolve("CalculationRequest_Discount.json")),
                d -> new Example(CalculationRequest.generate(BonusOperationType.SAVE), d.resolve("CalculationRequest_Bonus_SAVE.json")),
                d -> new Example(CalculationRequest.generate(BonusOperationType.SPEND), d.resolve("CalculationRequest_Bonus_SPEND.json"))
        );
        apiGenerator.generate(CalculationResponse.class,
                d -> new Example(CalculationResponse.generate(null), d.resolve("CalculationResponse_Discount.json")),
                d -> new Example(CalculationResponse.generate(BonusOperationType.SAVE), d.resolve("CalculationResponse_Bonus_SAVE.json")),
                d -> new Example(CalculationResponse.generate(BonusOperationType.SPEND), d.resolve("CalculationResponse_Bonus_SPEND.json"))
        );
        apiGenerator.generate(ApproveRequest.class,
                d -> new Example(ApproveRequest.generate(), d.resolve("ApproveRequest.json"))
        );
        apiGenerator.generate(DiscardRequest.class,
                d -> new Example(DiscardRequest.generate(), d.resolve("DiscardRequest.json"))
        );
    }
}
