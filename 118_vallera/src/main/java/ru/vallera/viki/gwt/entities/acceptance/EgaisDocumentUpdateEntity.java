/*
 * Models the update dialog of an EGAIS document. Its style comes from a WaybillState set, and it
 * carries footer actions plus the expected and actual total amounts as display strings.
 * generateTask registers the actions and both amount properties with the shadow, so later calls to
 * setTotalAmount or setRealTotalAmount change the same property objects that were registered.
 */
package ru.vallera.viki.gwt.entities.acceptance;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

import ru.vallera.viki.gwt.core.client.dto.EgaisDocumentUpdateInfo;
import ru.vallera.viki.gwt.core.client.tasks.EgaisDocumentUpdateTask;
import ru.vallera.viki.gwt.entities.BaseShadow;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.entities.VikiProperty;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;

public class EgaisDocumentUpdateEntity extends Entity<EgaisDocumentUpdateTask, BaseShadow, EgaisDocumentUpdateInfo> {

  private List<DialogServerAction> footerActions = Collections.emptyList();

  private final VikiProperty<String> totalAmount = new VikiProperty<String>("");
  private final VikiProperty<String> realTotalAmount = new VikiProperty<String>("");

  public EgaisDocumentUpdateEntity(WaybillState state) {
    this(EnumSet.of(state));
  }

  public EgaisDocumentUpdateEntity(EnumSet<WaybillState> states) {
    super(new EgaisDocumentUpdateInfo());
    // Styles are joined with single spaces in EnumSet order; the info object is created here and
    // is never passed in.
    getInfo().setStyle(states.stream()
            .map(WaybillState::getStyle)
            .collect(Collectors.joining(" ")));
  }

  public void setFailed(boolean failed) {
    // Appends to the current style rather than replacing it: each call with true adds another "
    // failed", and false leaves the style unchanged.
    getInfo().setStyle(getInfo().getStyle() + (failed ? " failed" : ""));
  }

  @Override
  protected EgaisDocumentUpdateTask generateTask(BaseShadow shadow) {
    EgaisDocumentUpdateTask task = new EgaisDocumentUpdateTask();
    task.setFooterActions(footerActions.stream().map(shadow::registerAction).collect(Collectors.toList()));
    task.setRealTotalAmount(shadow.registerClientProperty(realTotalAmount));
    task.setTotalAmount(shadow.registerClientProperty(totalAmount));
    return task;
  }

  @Override
  protected BaseShadow generateShadow(int entityId) {
    return new BaseShadow(entityId);
  }


  public void setFooterActions(List<DialogServerAction> footerActions) {
    this.footerActions = footerActions;
  }

  public void setFooterActions(DialogServerAction... footerActions) {
    // Arrays.asList gives a fixed-size list backed by the argument array.
    this.footerActions = Arrays.asList(footerActions);
  }

  public void setTotalAmount(String totalAmount) {
    this.totalAmount.set(totalAmount);
  }

  public void setRealTotalAmount(String realTotalAmount) {
    this.realTotalAmount.set(realTotalAmount);
  }
}
