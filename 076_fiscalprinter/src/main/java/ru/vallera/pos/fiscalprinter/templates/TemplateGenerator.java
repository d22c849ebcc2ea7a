package ru.vallera.pos.fiscalprinter.templates;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.fiscalprinter.FiscalPrinterPlugin;
import ru.vallera.pos.fiscalprinter.StartMoneyDocumentTemplate;
import ru.vallera.pos.fiscalprinter.datastruct.documents.TemplatedServiceDocument;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterTemplateException;

/**
 * Builds and caches document templates by name. setPlugin must be called before getTemplate, which
 * reads the template suffix from the plugin.
 */
public class TemplateGenerator {

	private static final Logger LOG = LoggerFactory.getLogger(TemplateGenerator.class);

	private static final String UNKNOWN_TEMPLATE = "Unknown type of document template: template name - ";

	// путь к папке с шаблонами
	private static final String TEMPLATES_PATH = "modules" + File.separator + "fiscalPrinter" + File.separator + "templates" + File.separator;

	// хеш-мап, где ключами является имя шаблона, а значением DocumentTemplate
	private final Map<String, DocumentTemplate> templatesMap = new HashMap<>();

	// хеш-мап, где ключами является имя шаблона, а значением класс шаблона
	private final Map<String, Class<? extends DocumentTemplate>> templatesClassesMap = new HashMap<>();
	private FiscalPrinterPlugin plugin;

	/**
	 * Several names share one template class, but each name still gets its own cached instance.
	 */
	public TemplateGenerator() {
		fillSectionsMap();
	}

	/**
	 * Заполняем мап для сегментов с их именами и классами
	 */
	private void fillSectionsMap() {
		// Секции с документом продажи
		templatesClassesMap.put("check-sale", PurchaseDocumentTemplate.class);
		// Секции с документом аннуляции
		templatesClassesMap.put("check-annul", PurchaseDocumentTemplate.class);
		// Секции с документом пробития копии
		templatesClassesMap.put("check-copy", PurchaseDocumentTemplate.class);
		// Секции с документом пробития полной копии
		templatesClassesMap.put("check-full-copy", PurchaseDocumentTemplate.class);
		// Секции с документом открытия тары
		templatesClassesMap.put("check-tare-open", PurchaseDocumentTemplate.class);
		// Секции с вторым документом продажи
		templatesClassesMap.put("check-sale-second", PurchaseDocumentTemplate.class);
		// Секции со вторым документом возврата
		templatesClassesMap.put("check-return-second", PurchaseDocumentTemplate.class);
		// Секции с документом возврата
		templatesClassesMap.put("check-return", PurchaseDocumentTemplate.class);
		// Секции с документом возврата для копии
		templatesClassesMap.put("check-return-copy", PurchaseDocumentTemplate.class);
		// Секции с документом возврата для пробития полной копии
		templatesClassesMap.put("check-return-full-copy", PurchaseDocumentTemplate.class);
		// Шаблон для "отложенного" документа - печатаем только заголовки
		templatesClassesMap.put("check-defer", PurchaseDocumentTemplate.class);
		// Секции с документом внесения
		templatesClassesMap.put("cash-in", MoneyDocumentTemplate.class);
		// Секции с документом выплаты
		templatesClassesMap.put("cash-out", StartMoneyDocumentTemplate.class);
		// Заявления
		templatesClassesMap.put("declaration", MoneyDocumentTemplate.class);
		// Банковский отчет
		templatesClassesMap.put("bank-report", BankReportDocumentTemplate.class);
		// Чек Егаис.
		templatesClassesMap.put("egais-cheque", EgaisChequeDocumentTemplate.class);
		// Отчет по отделам
		templatesClassesMap.put("depart-report", DepartReportDocumentTemplate.class);
	}

    /**
     * Возвращаем шаблон. Если он был сгенерирован ранее, и время последней модификации совпадает со временем последней
     * модификации файла шаблона для этого документа, тогда берем его из памяти, иначе генерируем заново.
     *
     * @param templateName
     *            - имя шаблона
     * @return - используемый документом шаблон
     * @throws FiscalPrinterTemplateException
     */
    public DocumentTemplate getTemplate(String templateName) throws FiscalPrinterTemplateException {

        // для каждого документа может быть указан свой шаблон - проверяем
        String templateSuffix = plugin.getInfo().getTemplateSuffix(templateName);
        // A document-specific file is tried first. For example, name "check-sale" with suffix "_a"
        // gives "check-sale_a.xml"; if that file is missing, "check-sale.xml" is used.
        Path templateFile = Paths.get(TEMPLATES_PATH).resolve(templateName + templateSuffix + ".xml");

        if (Files.notExists(templateFile)) {
            templateFile = Paths.get(TEMPLATES_PATH).resolve(templateName + ".xml");
        }

        File file = templateFile.toFile();
        // проверяем - генерировали ли мы шаблон ранее и не изменялся ли файл с ним
        DocumentTemplate documentTemplate = templatesMap.get(templateName);

        // The cache is keyed by template name only. A cached template is reused while the resolved
        // file keeps the same modification time. File.lastModified() returns 0 for a missing file.
        if (documentTemplate != null && documentTemplate.getLastModified() == file.lastModified()) {
            return documentTemplate;
        }

        return generateTemplate(templateName, file);
    }

	/**
	 * По имени шаблона генерируем нужный класс шаблона, кладем его в мап шаблонов с ключом templateName, возвращаем шаблон
	 *
	 * @param templateName
	 *            - имя шаблона
	 * @return Шаблон
	 * @throws FiscalPrinterTemplateException
	 */
    private DocumentTemplate generateTemplate(String templateName, File file) throws FiscalPrinterTemplateException {
		// Names not registered in fillSectionsMap fail here, before any file access and without
		// the standard-template fallback.
		if (templatesClassesMap.get(templateName) == null) {
			throw new FiscalPrinterTemplateException(UNKNOWN_TEMPLATE + templateName);
		}

        // Any failure in this block, including runtime ones caught by the last clause, leads to
        // the bundled standard template rather than an error.
        try {
            // newInstance needs an accessible no-argument constructor on the registered class. The
            // template enters the cache only after generate succeeded and its timestamp is set.
            DocumentTemplate documentTemplate = templatesClassesMap.get(templateName).newInstance();
            // настраиваем плагин данному шаблону
            documentTemplate.setPlugin(plugin);
            // генерируем шаблон
            documentTemplate.generate(file);
            // устанавливаем время последней модификации шаблона
            documentTemplate.setLastModified(file.lastModified());
            // кладем шаблон в мап
            templatesMap.put(templateName, documentTemplate);
            return documentTemplate;
        } catch (FileNotFoundException e) {
            return processTemplateGenerationException("FileNotFoundException: " + file.getAbsolutePath(), templateName);
        } catch (InstantiationException e) {
            return processTemplateGenerationException("InstantiationException: template " + templateName + " doesn't exist", templateName);
        } catch (IllegalAccessException e) {
            return processTemplateGenerationException("IllegalAccessException: template " + templateName + " cannot be instantiate", templateName);
	} catch (JAXBException e) {
            return processTemplateGenerationException("JAXBException: xml file " + templateName + ".xml has incorrect structure", templateName);
        } catch (Exception e) {
            return processTemplateGenerationException(e, templateName);
	}
	}

	/**
	 * The plugin is handed to every template created after this call.
	 */
	public void setPlugin(FiscalPrinterPlugin fiscalPrinterPlugin) {
		plugin = fiscalPrinterPlugin;
	}

    private DocumentTemplate processTemplateGenerationException(Exception e, String templateName) throws FiscalPrinterTemplateException {
        return processTemplateGenerationException(new FiscalPrinterTemplateException(e.getMessage(), e), templateName);
	}

    private DocumentTemplate processTemplateGenerationException(String message, String templateName)
            throws FiscalPrinterTemplateException {
        return processTemplateGenerationException(new FiscalPrinterTemplateException(message), templateName);
    }

    private DocumentTemplate processTemplateGenerationException(FiscalPrinterTemplateException e, String templateName)
            throws FiscalPrinterTemplateException {
        try {
            // The exception is passed last, so SLF4J logs its stack trace instead of treating it
            // as a placeholder argument.
            LOG.warn("Error on handling template {}. Will use standard template", templateName, e);
            return generateStandardTemplate(templateName);
        } catch (Exception ex) {
            // The caller gets an exception only when the standard template also fails, with that
            // second failure as the cause.
            throw new FiscalPrinterTemplateException("Unable to generate standard template", ex);
        }
    }

    private DocumentTemplate generateStandardTemplate(String templateName) throws FiscalPrinterTemplateException {
        try {
            // Standard templates are loaded from the classpath under "templates/" using the bare
            // name, without a suffix. getResource returns null if no such resource exists.
            URL standardTemplate = this.getClass().getClassLoader().getResource("templates/" + templateName	+ ".xml");
            // The cached copy is stamped with its load time, not with a file time.
            DocumentTemplate documentTemplate = templatesClassesMap.get(templateName).newInstance();
            // настраиваем плагин данному шаблону
            documentTemplate.setPlugin(plugin);
            // генерируем шаблон
            documentTemplate.generate(standardTemplate);
            // устанавливаем время последней модификации шаблона
            documentTemplate.setLastModified(System.currentTimeMillis());
            // кладем шаблон в мап
            templatesMap.put(templateName, documentTemplate);
            return documentTemplate;
        } catch (FileNotFoundException e) {
            throw new FiscalPrinterTemplateException("FileNotFoundException: ");
        } catch (InstantiationException ex) {
            throw new FiscalPrinterTemplateException("InstantiationException: template " + templateName + " doesn't exist");
        } catch (IllegalAccessException ex) {
            throw new FiscalPrinterTemplateException("IllegalAccessException: template " + templateName + " didn't be instaniate");
        } catch (IOException ex) {
            throw new FiscalPrinterTemplateException("IOException: xml file " + templateName + ".xml interrupted");
	} catch (JAXBException ex) {
            throw new FiscalPrinterTemplateException("JAXBException: xml file " + templateName + ".xml has incorrect structure");
	}
	}

    public void printBySimpleTemplate(TemplatedServiceDocument tsd) throws FiscalPrinterException {
		// A fresh SimpleTemplate is built on every call and never cached. The same document serves
		// as template source, dataset and printed document.
		SimpleTemplate<TemplatedServiceDocument> st = new SimpleTemplate<>(tsd);
		st.setPlugin(plugin);
		st.printDocument(tsd);
	}
}
