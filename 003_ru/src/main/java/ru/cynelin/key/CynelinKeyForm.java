/*
 * Builds a Swing window with two text fields and a read-only license table, and keeps both fields'
 * input in the frame's stored properties. The constructor copies the loaded values into the
 * fields, and if both are non-blank it runs a check right away on the event thread. Each check,
 * whether from the refresh button or at startup, passes the field texts to
 * CynelinKeyParser.validate. It then fills the table with one row per license from the result and
 * shows any exception in an error dialog.
 */
package ru.cynelin.key;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.time.LocalDate;
import java.util.Collections;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.apache.commons.lang3.StringUtils;

import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.swing.DefaultContextMenu;
import ru.cynelin.utils.swing.RetentiveFrame;

/**
 * Window for checking a Cynelin key against a KKT serial number. It keeps both inputs between
 * runs through the frame's properties.
 */
public class CynelinKeyForm extends RetentiveFrame {
	
	private static final long serialVersionUID = -8136842269431103429L;

	private JPanel contentPane;
	
	private JButton btnRefresh;
	private JTextField edtSerialNumber;
	private JTextField edtKeyData;
	private JTable edtKeyLicenses;
	/**
	 * Kept next to the table so refreshKey can clear and add rows directly; it is assigned inside
	 * createUIComponents.
	 */
	private DefaultTableModel model;

	/**
	 * Filled by loadParameters and copied into the text fields by the constructor; they are not
	 * updated later, because saveParameters reads the fields themselves.
	 */
	private String serialNumber;
	private String keyData;

	@Override
	protected void loadParameters() {
		super.loadParameters();

		// Missing properties default to empty strings, so on a first run the constructor's blank
		// check skips the automatic refresh.
		serialNumber = getProperties().getProperty("SerialNumber", "");
		keyData = getProperties().getProperty("KeyData", "");
	}

	@Override
	protected void saveParameters() {
		// The field texts are stored before super.saveParameters runs, so that call sees the
		// current input rather than the values loaded at startup.
		getProperties().setProperty("SerialNumber", edtSerialNumber.getText());
		getProperties().setProperty("KeyData", edtKeyData.getText());

		super.saveParameters();
	}

	public CynelinKeyForm() {
		// Must run first: every component used below, including both text fields and the button,
		// is created here.
		$$$setupUI$$$();

		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch(Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
		setTitle("Проверка Дримкас Ключа");
		setIconImage(Toolkit.getDefaultToolkit().getImage(CynelinKeyForm.class.getResource("Icon.png")));
		setContentPane(contentPane);

		// These fields only get saved input if loadParameters has already run by this point.
		edtSerialNumber.setText(serialNumber);
		edtKeyData.setText(keyData);

		DefaultContextMenu.addDefaultContextMenu(edtSerialNumber);
		DefaultContextMenu.addDefaultContextMenu(edtKeyData);

		btnRefresh.addActionListener(this::refreshKey);

		if (StringUtils.isNotBlank(serialNumber) && StringUtils.isNotBlank(keyData)) {
			// Deferred with invokeLater so the check, and any error dialog it opens, runs on the
			// event dispatch thread after construction finishes.
			SwingUtilities.invokeLater(this::refreshKey);
		}
	}

	// IntelliJ GUI Designer generated code
	private void $$$setupUI$$$() {
		// Called first because edtKeyLicenses and model must exist before the table is configured
		// and placed in the scroll pane below.
		createUIComponents();
		contentPane = new JPanel();
		contentPane.setLayout(new BorderLayout(0, 0));
		contentPane.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		final JPanel panel1 = new JPanel();
		panel1.setLayout(new BorderLayout(0, 0));
		contentPane.add(panel1, BorderLayout.SOUTH);
		panel1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		btnRefresh = new JButton();
		btnRefresh.setText("Обновить");
		panel1.add(btnRefresh, BorderLayout.EAST);
		final JPanel panel2 = new JPanel();
		// Two rows by two columns: row 0 holds the serial number label and field, row 1 the key
		// label and field.
		panel2.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
		panel2.setAutoscrolls(false);
		panel2.setEnabled(true);
		contentPane.add(panel2, BorderLayout.NORTH);
		panel2.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		edtKeyData = new JTextField();
		// 2 is SwingConstants.LEFT.
		edtKeyData.setHorizontalAlignment(2);
		panel2.add(edtKeyData, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
		final JLabel label1 = new JLabel();
		label1.setText("Дримкас ключ");
		panel2.add(label1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final JLabel label2 = new JLabel();
		label2.setText("Заводской номер ККТ");
		panel2.add(label2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		edtSerialNumber = new JTextField();
		panel2.add(edtSerialNumber, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
		final JScrollPane scrollPane1 = new JScrollPane();
		contentPane.add(scrollPane1, BorderLayout.CENTER);
		edtKeyLicenses.setAutoCreateRowSorter(true);
		// 2 is JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS; because this runs after createUIComponents,
		// it replaces the AUTO_RESIZE_LAST_COLUMN mode set there.
		edtKeyLicenses.setAutoResizeMode(2);
		scrollPane1.setViewportView(edtKeyLicenses);
	}

	/** @noinspection ALL */
	public JComponent $$$getRootComponent$$$() {
		return contentPane;
	}

	private void createUIComponents() {
		// The model starts with zero rows and four columns; only refreshKey adds rows.
		edtKeyLicenses = new JTable(model = new DefaultTableModel(new String[] {"Номер", "Наименование", "Активна", "Срок действия"}, 0) {
			private static final long serialVersionUID = 4150095364649476601L;

			@Override
			public boolean isCellEditable(int row, int column) {
				// Every cell is read-only, so the table contents change only through refreshKey.
				return false;
			}

			@Override
			public Class<?> getColumnClass(int columnIndex) {
				switch(columnIndex) {
					// The reported classes let the table choose matching renderers, for example a
					// check box for the Boolean active column.
					case 0: return Integer.class;
					case 1: return String.class;
					case 2: return Boolean.class;
					case 3: return LocalDate.class;
					default: return super.getColumnClass(columnIndex);
				}
			}

			@Override
			public Object getValueAt(int row, int column) {
				Object value = super.getValueAt(row, column);
				// For the date column a null expiry date becomes "-" and any other date becomes
				// text in the DDMMYYYY_dots pattern, so the table gets a String here although
				// getColumnClass reports LocalDate.
				if(LocalDate.class.isAssignableFrom(getColumnClass(column))) {
					return Optional.ofNullable(value).map(v -> ((LocalDate)v).format(Pattern.DDMMYYYY_dots.formatter())).orElse("-");
				} else {
					return value;
				}
			}
		});

		edtKeyLicenses.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

		TableColumnModel columnModel = edtKeyLicenses.getColumnModel();
		// Widens the description column; the other columns keep their default preferred widths.
		columnModel.getColumn(1).setPreferredWidth(400);
		columnModel.setColumnMargin(5);
		columnModel.setColumnSelectionAllowed(false);
	}

	/**
	 * No-argument form so it can be passed as a Runnable to invokeLater.
	 */
	private void refreshKey() {
		refreshKey(null);
	}

	/**
	 * The event is not used; this signature exists only to match ActionListener for the refresh
	 * button.
	 */
	private void refreshKey(ActionEvent event) {
		RowSorter<? extends TableModel> rowSorter = edtKeyLicenses.getRowSorter();
		RowSorter.SortKey sortKey = new RowSorter.SortKey(0, SortOrder.ASCENDING);

		try {
			// Sort keys are removed while the rows are replaced, and the finally block always
			// restores ascending order on the number column, even when validation fails.
			rowSorter.setSortKeys(null);
			// Rows are cleared before validation, so a failed check leaves the table empty and
			// shows the error in a dialog.
			model.getDataVector().clear();

			CynelinKeyData cynelinKeyData = CynelinKeyParser.validate(edtSerialNumber.getText(), edtKeyData.getText());
			// One row per license map entry: the map key fills the number column, and the value
			// supplies description, active flag and expiry date.
			cynelinKeyData.getLicenses().entrySet().stream()
					.map(license -> new Object[] {license.getKey(), license.getValue().getDescription(), license.getValue().isActive(), license.getValue().getExpireDate()})
					.forEach(i -> model.addRow(i));
		} catch(Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(CynelinKeyForm.this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		} finally {
			rowSorter.setSortKeys(Collections.singletonList(sortKey));
		}
	}

}
