/*
 * Moves all or part of a write-off act position's quantity onto another product chosen from the
 * rests. executeSynced searches the rests and turns the chosen key into a new position through
 * find. It rejects a target that is the same product or has a different VCode, then either splits
 * right away or asks for an amount. split changes quantities, excise stamps and the act's position
 * map, and reports each change through the consumers in params. params is stored per run and read
 * by isEqualsPosition, find and split, so executeSynced must set it before they run.
 */
package ru.vallera.viki.touch.scenarios.acceptance.egais.rests.writeoff;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.egais.EgaisUtils;
import ru.vallera.pos.egais.RestsType;
import ru.vallera.pos.egais.SearchKey;
import ru.vallera.pos.egais.documents.ProductType2;
import ru.vallera.pos.egais.rests.EgaisRestsAct;
import ru.vallera.pos.egais.rests.EgaisRestsActPosition;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.search.RestsSearchScenario;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.search.SearchParams;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.search.SearchProductParam;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.search.SearchProductScenario;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.writeoff.RestsSplitParams;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.writeoff.RestsSplitScenario;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsEgais;
import ru.vallera.viki.gwt.main.UI;

public class RestsSplitScenarioImpl implements RestsSplitScenario {

    @UI
    private DialogManager dialogs;
    
    @Use
    private SearchProductScenario searchProductScenario;
    
    @Use
    private RestsSearchScenario restsSearchScenario;
    
    //параметры сценария
    private RestsSplitParams params;
    
    @Override
    public void executeSynced(RestsSplitParams params) {
        this.params = params;
        EgaisRestsActPosition fromPos = params.getPosition();
        EgaisRestsAct act = fromPos.getAct();
        
        // A cancelled rests search, or a product search with no result, leaves foundPos null, and
        // the scenario ends with no result.
        EgaisRestsActPosition foundPos = restsSearchScenario.runWith(new SearchParams(params.getRestsType(), params.getPreSearchString()))
                .map(this::find)
                .orElse(null);
        
        if(foundPos == null){
            completeScenarioVoidResult();
            return;
        }

        if(isEqualsPosition(fromPos, foundPos)){
            dialogs.showDialog(DialogsEgais.alertSameProduct(this::completeScenarioVoidResult));
            return;
        }
        
        // The target must share the source's VCode; a mismatch only shows an alert and ends with
        // no result.
        if(!StringUtils.equals(foundPos.getProductVCode(), fromPos.getProductVCode())){
            dialogs.showDialog(DialogsEgais.alertProductWrongVCode(this::completeScenarioVoidResult));
            return;
        }
        
        // The found position is attached to the act, and its identity is derived from the source's
        // identity by the act's getNextIdentity.
        foundPos.setAct(act);
        foundPos.setIdentity(act.getNextIdentity(fromPos.getIdentityAsDouble()));
        
        // If the act already holds a position matching the found product, the amount merges into
        // that one instead of adding the new position.
        Optional<EgaisRestsActPosition> toPos = act.getPositions().values().stream().filter((pos) -> isEqualsPosition(pos, foundPos)).findFirst();
        
        // A quantity equal to one, including 1.000 because compareTo ignores scale, is moved whole
        // without asking for an amount.
        if(fromPos.getQuantity().compareTo(BigDecimal.ONE) == 0){
            split(fromPos.getQuantity(), fromPos, toPos.orElse(foundPos), toPos.isPresent());
        } else {
            dialogs.showInputDialog(DialogsEgais.inputQuantity(fromPos.getQuantity(), splitAmount->split(splitAmount, fromPos, toPos.orElse(foundPos), toPos.isPresent()), this::completeScenarioVoidResult));
        }
    }

    /**
     * Positions match when their alc codes are equal. For sales-room rests that is enough; for
     * warehouse rests the form B registration ids must match too, and any other rests type never
     * matches.
     */
    private boolean isEqualsPosition(EgaisRestsActPosition from, EgaisRestsActPosition to){
        return StringUtils.equals(to.getAlcCode(), from.getAlcCode()) && 
                (params.getRestsType() == RestsType.SALESROOM || 
                (params.getRestsType() == RestsType.WAREHOUSE && 
                StringUtils.equals(to.getInformF2RegId(), from.getInformF2RegId())));
    }
    
    private void split(BigDecimal amount, EgaisRestsActPosition fromPos, EgaisRestsActPosition toPos, boolean targetExists){
        EgaisRestsAct act = fromPos.getAct();
        toPos.setQuantity(toPos.getQuantity().add(amount));
        // When the whole quantity moves, the source position disappears either by removal or by
        // being replaced in place.
        if(fromPos.getQuantity().compareTo(amount) == 0){
            // An existing target takes the source's stamps, and the source is dropped from the act
            // and reported through the delete consumer.
            if(targetExists){
                toPos.getExciseBarcodes().addAll(fromPos.getExciseBarcodes());
                act.getPositions().remove(fromPos.getIdentity());
                params.getDeleteConsumer().accept(fromPos);
            } else {
                // A new target takes over the source's id, identity and price, so the put below
                // replaces the source under the same key.
                toPos.setId(fromPos.getId()).setIdentity(fromPos.getIdentity()).setPrice(fromPos.getPrice());
                if(StringUtils.equals(fromPos.getAlcCode(), toPos.getAlcCode())){
                    toPos.getExciseBarcodes().addAll(fromPos.getExciseBarcodes());
                } else {
                    // With different alc codes, only stamps that EgaisUtils.isNewExcise accepts,
                    // or whose extracted alc code equals the target's, are carried over.
                    toPos.getExciseBarcodes().addAll(fromPos.getExciseBarcodes().stream()
                            .filter(excise -> EgaisUtils.isNewExcise(excise) || 
                                    StringUtils.equals(EgaisUtils.extractAlcoCodeFromExcise(excise), toPos.getAlcCode()))
                            .collect(Collectors.toList()));
                }
                act.getPositions().put(fromPos.getIdentity(), toPos);
            }
            params.getUpdateConsumer().accept(toPos, true);
        } else {
            // For a partial move, the first amount.intValue() stamps move. For example, a source
            // of 5 with 5 stamps and an amount of 2 leaves the source with quantity 3 and 3
            // stamps. A fraction is truncated, so 1.5 moves one stamp.
            List<String> movedBarcodes = fromPos.getExciseBarcodes().stream().limit(amount.intValue()).collect(Collectors.toList());
            toPos.setPrice(fromPos.getPrice())
                 .getExciseBarcodes().addAll(movedBarcodes);
            fromPos.getExciseBarcodes().removeAll(movedBarcodes);
            fromPos.setQuantity(fromPos.getQuantity().subtract(amount));
            // For an existing target this puts the same object back under its own identity; for a
            // new target it adds it under the identity set in executeSynced.
            act.getPositions().put(toPos.getIdentity(), toPos);
            params.getUpdateConsumer().accept(fromPos, false);
            if(targetExists){
                params.getUpdateConsumer().accept(toPos, true);
            } else {
                // A new target goes through the add consumer together with the source's identity,
                // while an existing one is reported as updated.
                params.getAddConsumer().accept(toPos, fromPos.getIdentity());
            }
        }
        completeScenario(true);
    }
    
    /**
     * Builds a fresh position from the product search result, with quantity zero, its rest
     * quantity taken from the result and the product type fixed to ProductType2.АП. It returns
     * null when the search gives nothing.
     */
    private EgaisRestsActPosition find(SearchKey key){
        return searchProductScenario.runWith(new SearchProductParam(params.getRestsType(), key.getAlcCode(), key.getForm2()))
                .map(resultItem -> {
                    return new EgaisRestsActPosition()
                            .setAlcCode(resultItem.getAlcCode())
                            .setInformF1RegId(resultItem.getForm1())
                            .setInformF2RegId(resultItem.getForm2())
                            .setProductVCode(resultItem.getVCode())
                            .setQuantity(BigDecimal.ZERO)
                            .setRestQuantity(resultItem.getQuantity())
                            .setFullName(resultItem.getFullName())
                            .setShortName(resultItem.getShortName())
                            .setCapacity(resultItem.getCapacity())
                            .setAlcVolume(resultItem.getAlcVolume())
                            .setUnitType(resultItem.getUnitType())
                            .setProductType(ProductType2.АП.value())
                            .setProducer(resultItem.getProducer());
                })
                .orElse(null);
    }
}
