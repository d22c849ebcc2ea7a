package ru.vallera.pos.datasource.jdbc;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

/**
 * Это базовый интерфейс, служащий для доступа к базе данных.<br>
 * Для того, чтобы получить контекст для этого интерфейса, необходимо выполнить 
 * следующее:<br>
 * <pre>
 * Context ct = Context.getInitialContext();
 * JDBCMapper mapper = (JDBCMapper) ct.lookup("jdbcmapper");
 * </pre>
 */
@Deprecated
public interface JDBCMapper {

	/**
	 * Находится ли настоящее подключение в транзакции?
	 * 
	 * @return <tt>true</tt>, если подключение пребывает в транзакции, иначе 
	 * <tt>false</tt>
	 */
	boolean isInTransaction();

	/**
	 * Стартует транзакцию.
	 */
	void startTransaction();

	/**
	 * Фиксирует транзакцию.
	 */
	void commitTransaction();

	/**
	 * Выполняет роллбек транзакции.
	 */
	void rollbackTransaction();

	/**
	 * Отбирает несколько записей, <font color=red>без преобразования их в объект</font>.
	 * 
	 * @param query Строка SQL запроса.<br>
	 * Обычно разработчики не задают её, а она автоматически создаётся в классе сущности.<br>
	 * Например, в классе сущности имеется следующая аннотация <i>@Query</i>:<br>
	 * <pre>@Query("Select * from TO_PLAT where BLOCK=0 order by  ?")
	 * public class MgpPlatezhaSystem extends JEntity {</pre>
	 * И есть вызов:
	 * <pre>mapper.selectList(MgpMashinaCassira.class, "NUM")</pre><br>
	 * В данной ситуации приведённое значение может быть использовано в 
	 * качестве значения второго параметра - <i>query</i>.
	 * @param params Параметры запроса (marked '?' в строке SQL).
	 * @return Список записей.
	 */
	List selectList(String query, Object... params);

	/**
	 * Отбирает несколько записей и преобразует их в объекты.
	 * 
	 * @param <T> Представление сущности в альтернативном стиле.
	 * @param type Класс возвращаемой записи.
	 * @param query Строка SQL запроса или её сокращённое значение.<br>
	 * Сокращённое значение может иметь такое вот определение в классе сущности:
	 * <pre>
	 * @Query(select="*", from="TO_PLAT", where="CODE_OP=? and BLOCK=0", order="?")
	 * public class MgpPlatezhaSystem extends JEntity {
	 * </pre>
	 * Выше приведённый запрос можно использовать как: 
	 * <pre>mapper.selectList( MgpPlatezhaSystem.class, "rowid", code, "text")</pre> 
	 * @param params Параметры запроса (marked '?' в строке SQL).
	 * @return Список сущностей.
	 */
	<T> List<T> selectList(Class<T> type, String query, Object... params);

	/**
	 * Выполняет отбор всех записей для сущности.
	 * 
	 * @param <T> Представление сущности в альтернативном стиле.
	 * @param type Класс возвращаемой записи.
	 * @return	Список сущностей.
	 */
	<T> List<T> selectList(Class<T> type);

        /**
	 * Выполняет отбор записей для сущности по переданному условию.
	 * 
	 * @param <T> Представление сущности в альтернативном стиле.
	 * @param type Класс возвращаемой записи.
	 * @param where условие выборки данных, например:  "CODE=?"
	 * @param params параметры условия выборки данных
	 * @return	Список сущностей.
	 */
        <T> List<T> selectListByCondition(Class<T> type, String where, Object... params);
        
	/**
	 * Удаляет все записи из таблицы.
	 * 
	 * @param type Тип сущности.
	 * @return количество удаленных записей
	 */
	int deleteFrom(Class<?> type);

	/**
	 * Удаляет несколько записей из таблицы.
	 * 
	 * @param type Тип сущности.
	 * @param filter Информация фильтра в формате ..., например: <tt>field LIKE 
	 * ? OR field2 = ?</tt>
	 * @param param Параметры запроса (marked '?').
	 * @return количество удаленных записей
	 */
	int deleteFrom(Class<?> type, String filter, Object... param);

	/**
	 * Выполняет удаление записи из таблицы.
	 * 
	 * @param entity Удаляемая сущность.
	 * @return 0 - запись не удалена, 1- запись удалена
	 */
	int deleteFrom(Object entity);
	
	/**
	 * Выполняет удаление записей из таблицы.
	 * 
	 * @param entities Удаляемые сущности.
	 * @return массив удаляемых записей
	 */
	int[] deleteAll(Collection entities);
        
	/**
	 * Добавляет запись в таблицу
	 * 
	 * @param entity Добавляемая сущность
	 * @return количество добавленных записей
	 */
        int insert(Object entity);

	/**
	 * Вставляет запись в таблицу, использую переданный запрос.
	 * 
	 * @param entity Вставляемая сущность.
	 * @param sql Строка SQL запроса.
	 * @param params Параметры запроса.
	 * @return Количество вставленных записей.
	 */
	int replace(Object entity, String sql, Object... params);

	/**
	 * Вставляет сущность в БД.<br>
	 * <font color=red>Не вызвать этот метод на сущности, то есть такой, которая
	 * не была создана в результата запроса к таблице.</font>
	 * <br><br>
	 * Подобные сущности могут быть созданы примерно так:<br>
	 * 
	 * <pre>
	 * mapper.selectSingle( MgpMashinaCassira.class, "CASHNUM=?", "10");
	 * </pre>
	 *  
	 * @param entity Сохраняемая сущность.
	 * @return количество заменённых записей
	 */
	int update(Object entity);
	
	/**
     * Массово обновляет записи.
	 *
	 * @param objects коллекция сохраняемых сущностей
	 * @return массив, содержащий по одному элементу на каждую команду  в пакетном обновлении.
	 */    
	int[] updateBatch(List objects);

	/**
	 * Заменяет запись в таблице, использую переданный запрос.
	 * 
	 * @param entity Заменяемая сущность.
	 * @param sql
	 *            Строка SQL запроса
	 * @param params Параметры запроса.
	 * @return Количество обновлённых записей.
	 */
	int replaceBySQL(Object entity, String sql, Object... params);

	/**
	 * Вставляет запись в таблицу, использую созданный по умолчанию запрос.
	 * 
	 * @param entity Вставляемая запись.
	 * @return Количество вставленных записей.
	 */
	int replace(Object entity);

	/**
	 * Выполняет запрос для записи в таблицу (insert, update).
	 * 
	 * @param entity Запись, которая используется для подстановки 
	 * параметров-плейсхолдеров.
	 * Например, запрос представлен в такой форме: "REPLACE INTO TABLE (ID, 
	 * CODE, PASSWORD) VALUES(?, ?, ?)". Тогда параметром может быть объект 
	 * <tt>entity</tt>, который содержит в себе значения <tt>ID</tt>,<tt>CODE</tt>, <tt>PASSWORD</tt>. 
	 * Могут быть ситуации, когда запрос вставки записи предоставлен в более 
	 * сокращённой форме - "REPLACE INTO TABLE VALUES(?, ?, ?)", в таком 
	 * случае параметр <tt>entity</tt> может быть, к примеру, таким:<br>
	 * 
	 * <pre>new Object[] { id, code, password }</pre>
	 *  
	 * @param sql Строка SQL.
	 * @return Количество вставленных/обновлённых записей.
	 */
	int executeUpdate(Object entity, String sql);

	/**
	 * Выполняет запрос для записи в таблицу (insert, update).
	 * 
	 * @param sql Строка SQL.
	 * @param params Параметры запроса. 
	 * @return Количество вставленных/обновлённых записей.
	 */
	int executeUpdate(String sql, Object... params);

	/**
	 * Массово вставляет записи в таблицу одним запросом.
	 * 
         * @param insert SQL-запрос на вставку.
	 * @param entities Коллекция сохраняемых сущностей.
	 * @return Результат выполнения запроса вставки.
	 */
	int insertAllInOneQuery(Collection entities, String insert);

	/**
	 * Массово вставляет записи в таблицу.
	 * 
	 * @param insert SQL для вставки.
	 * @param entities Коллекция сохраняемых сущностей.
	 * @return Массив, содержащий по одному элементу на каждую команду в 
	 * пакете (элемент представлен статусом завершения каждой команды в 
	 * пакете).
	 */
	int[] insertAllBatch(Collection entities, String insert);

	/**
	 * Вставляет записи в таблицу, используя встроенный запрос автоматической 
         * вставки, и передаёт заданные значения.
	 * 
	 * @param entities Вставляемые коллекция сущностей.
	 * @return Количество реально вставленных записей.
	 */
	int insertAll(Collection entities);

	/**
	 * Отбирает запись из базы данных - только одну, реальную запись.
	 * 
	 * @param query Запрос.
	 * @param param Параметры запроса.
	 * @return Запись или null, если не было найдено ни одной записи.
	 */
	Object selectSingle(String query, Object... param);

	/**
	 * Отбирает запись из базы данных, используя запрос <i>SELECT</i> и 
	 * параметры, в качестве класса сущности передаёт значение <i>type</i>.
	 * 
	 * @param <T> Представление сущности в альтернативном стиле.
	 * @param type Класс возвращаемой записи.
	 * @param query Строка SQL запроса.
	 * <font color=red>Если в аннотации не случится <code>select</code>, тогда движком автоматически
	 * будет создан запрос, включая:
	 * <code>SELECT колонки таблицы FROM определённая в аннотации FROM 
	 * WHERE field1=? AND field2=? ...</code>
	 * </font>
	 * @param param Параметры запроса (marked '?' в строке SQL).
	 * @return Выбранная запись или <code>null</code>, если ничего не найдено.
	 */
	<T> T selectSingle(Class<T> type, String query, Object... param);

	/**
	 * Отбирает запись из базы данных, используя запрос по умолчанию.
	 * 
	 * @param <T> Представление сущности в альтернативном стиле.
	 * @param type Класс возвращаемой записи.
	 * @param key Ключ записи.
	 * @return Выбранная запись или <code>null</code>, если ничего не найдено.
	 */
	<T> T selectSingle(Class<T> type, Object key);

	/**
	 * Выполняет отбор записи по указанному условию
	 * 
	 * @param <T> Представление сущности в альтернативном стиле.
	 * @param type Класс возвращаемых записей.
	 * @param filter Информация о фильтре. Пример: field LIKE ? OR field2 = ?
	 * @param param Параметры фильтра (marked '?').
	 * @return Найденная запись.
	 */
	<T> T selectSingleByCondition(Class<T> type, String filter, Object... param);
        
        /**
	 * Выполняет переданный запрос.
	 * 
	 * @param sql Строка SQL запроса.
	 * @param params Параметры запроса.
	 * @return Количество вставленных записей или -1.
	 */
	int execStatement(String sql, Object... params);

	/**
	 * Выполняет переданный запрос.
	 * 
	 * @param sql Строка SQL запроса.
	 * @return Количество вставленных записей или <code>-1</code> если запрос не
	 * прошёл.
	 */
	int execSQL(String sql);
	
	/**
	 * Выводит  исключение по запросам к БД на консоль и в лог
	 * @param sql SQL запрос, на котором возникло исключение
	 * @param ex возникшее исключение
	 */
	void logSQLException(String sql, SQLException ex);
		
	/**
	 * Добавляет в мапперы классы сущностей.
	 * 
	 * @param classes добавляемые классы сущностей
	 */
	void addEntities(Class<?>... classes);
	
	/**
	 * Возвращает запрос добавляния записи при авто-обновлении таблиц,
	 * проще всего это сделать, добавив в класс сущности аннотацию @Query.
         * 
	 * @param clazz класс сущности.
	 * @return строка запроса.
	 */
	String getInsertSql(Class<?> clazz);

}
