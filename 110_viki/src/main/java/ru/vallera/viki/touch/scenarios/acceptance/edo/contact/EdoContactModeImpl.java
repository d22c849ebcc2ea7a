package ru.vallera.viki.touch.scenarios.acceptance.edo.contact;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.edo.EdoContact;
import ru.cynelin.edo.EdoContactStatus;
import ru.cynelin.edo.EdoModule;
import ru.vallera.viki.core.annotations.ForbiddenStates;
import ru.vallera.viki.core.base.ForbiddenState;
import ru.vallera.viki.core.events.RefreshListener;
import ru.vallera.viki.core.scenarios.acceptance.edo.contact.EdoContactMode;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.executors.CoreExecutor;
import ru.vallera.viki.executors.TimeManager;
import ru.vallera.viki.gwt.core.client.dto.EdoContactInfo;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsEdo;
import ru.vallera.viki.gwt.entities.acceptance.EgaisDocumentItem;
import ru.vallera.viki.gwt.entities.acceptance.EgaisDocumentListGroup;
import ru.vallera.viki.gwt.entities.acceptance.edo.EdoContactEntity;
import ru.vallera.viki.gwt.entities.acceptance.edo.EdoContactListEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.header.HeaderTools;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.acceptance.AcceptancePlaceManager;
import ru.vallera.viki.lang.V;

/**
 * The EDO counterparties screen: the operator's contacts in groups (requests to us, suppliers, the
 * rest); a request can be accepted or rejected when the operator allows it.
 */
@ForbiddenStates({
		ForbiddenState.EDO_UNSUPPORTED,
		ForbiddenState.EDO_INACTIVE,
		ForbiddenState.EDO_EXPIRED
})
public class EdoContactModeImpl implements EdoContactMode, RefreshListener {

	private static final Logger log = LoggerFactory.getLogger(EdoContactModeImpl.class);
	private EdoModule edoModule;
	private Map<String, EdoContact> contacts = new HashMap<>();
	private String selectedId;

	@UI private AcceptancePlaceManager acceptanceManager;
	@UI private DialogManager dialogs;

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(EdoModule.class, obj -> edoModule = obj);
	}

	@Override
	public String getHeaderTitle() {
		return V.L("Acceptance.Goods.Contact");
	}

	@Override
	public List<HeaderTools> getHeaderTools() {
		return Collections.singletonList(HeaderTools.REFRESH);
	}

	@Override
	public void onActivateMode() {
		acceptanceManager.showHint("");
		acceptanceManager.setPlaceName("edo_contact");
		acceptanceManager.show();
		load(false);
	}

	@Override
	public void onRefresh() {
		load(true);
	}

	private void load(boolean forcibly) {
		dialogs.showSpinner(V.L("Edo.Contacts.Loading"));
		try {
			contacts = edoModule.getContacts(forcibly);
			dialogs.hideSpinner();
		} catch (Exception e) {
			log.error("", e);
			dialogs.showDialog(DialogsEdo.alertWithError(V.L("Edo.Contacts.Error.Loading"), e.getMessage(), dialogs::closeDialog));
			return;
		}
		Predicate<EdoContact> incoming = c -> c.getStatus() == EdoContactStatus.INCOMING;
		Predicate<EdoContact> accepted = c -> c.getStatus() == EdoContactStatus.ACCEPTED;
		EdoContactListEntity list = new EdoContactListEntity(Arrays.asList(
				group(V.L("Edo.Contacts.Incoming"), incoming),
				group(V.L("Edo.Contacts.Suppliers"), accepted),
				group(V.L("Edo.Contacts.Other"), incoming.negate().and(accepted.negate()))));
		// Same order as the documents list: the place is shown first, the items a moment later.
		CoreExecutor.runAsync(() -> {
			TimeManager.sleep(Duration.ofMillis(50));
			acceptanceManager.updateContactItems(list);
			EdoContact selected = selectedId != null ? contacts.get(selectedId) : null;
			if (selected != null) {
				showContact(selected);
			} else {
				acceptanceManager.showHint(V.L(contacts.isEmpty() ? "Edo.Contacts.Hint.Empty" : "Edo.Contacts.Hint"));
			}
		}, getClass());
	}

	private EgaisDocumentListGroup group(String name, Predicate<EdoContact> filter) {
		return new EgaisDocumentListGroup(name).setItems(contacts.values().stream()
				.filter(filter)
				.sorted(Comparator.comparing(c -> StringUtils.defaultString(c.getName())))
				.map(c -> new EgaisDocumentItem(c.getId(), c.getName(), statusText(c))
						.setFailed(c.getStatus() != null && c.getStatus().isFailed())
						.setAction(() -> showContact(c)))
				.collect(Collectors.toList()));
	}

	private String statusText(EdoContact contact) {
		return contact.getStatus() != null ? contact.getStatus().getDescription() : StringUtils.defaultString(contact.getDescription());
	}

	private synchronized void showContact(EdoContact contact) {
		selectedId = contact.getId();
		acceptanceManager.deselectContactItem();
		acceptanceManager.selectContactItem(contact.getId());
		EdoContactInfo info = new EdoContactInfo()
				.setName(contact.getName())
				.setStatus(statusText(contact))
				.setFailed(contact.getStatus() != null && contact.getStatus().isFailed())
				.addRequisite(V.L("Edo.Contacts.Inn"), StringUtils.defaultString(contact.getInn()))
				.addRequisite(V.L("Edo.Contacts.Kpp"), StringUtils.defaultString(contact.getKpp()))
				.addRequisite(V.L("Edo.Contacts.Email"), StringUtils.defaultString(contact.getEmail()))
				.addRequisite(V.L("Edo.Contacts.Id"), contact.getId());
		List<DialogServerAction> footer = new ArrayList<>();
		// Only a request to us can be answered, and only when the operator supports the answer.
		if (contact.getStatus() == EdoContactStatus.INCOMING) {
			if (edoModule.rejectContactAvailable()) {
				footer.add(new DialogServerAction(() -> dialogs.showDialog(DialogsEdo.rejectContact(dialogs::closeDialog,
						() -> answer(contact, false))), V.L("Acceptance.Decline")));
			}
			if (edoModule.acceptContactAvailable()) {
				footer.add(new DialogServerAction(() -> dialogs.showDialog(DialogsEdo.acceptContact(dialogs::closeDialog,
						() -> answer(contact, true))), V.L("Acceptance.Accept")));
			}
		}
		acceptanceManager.showContact(new EdoContactEntity(info).setFooterActions(footer));
	}

	private void answer(EdoContact contact, boolean accept) {
		dialogs.showSpinner(V.L(accept ? "Edo.Contacts.Accepting" : "Edo.Contacts.Rejecting"));
		try {
			if (accept) {
				edoModule.acceptContact(contact);
			} else {
				edoModule.rejectContact(contact);
			}
		} catch (Exception e) {
			log.error("", e);
			dialogs.showDialog(DialogsEdo.alertWithError(V.L("Edo.Contacts.Error.Answer"), e.getMessage(), dialogs::closeDialog));
			return;
		}
		dialogs.closeDialog();
		load(true);
	}
}
