/*
 * Carries the outcome of one task: its id and type, a result type, an optional message, optional
 * JSON data and a source UUID. Static factories build results either from a Task, with exceptions
 * turned into a message holding class name, message and stack trace, or from a Form1RequestEntity
 * whose reply text is parsed into JSON. Id, type and data are fixed at construction, while result,
 * message and source UUID can be changed through chained setters. Equality and hashing look at id,
 * result and message only.
 */
package ru.cynelin.start.server.hub.task;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.exception.ExceptionUtils;

import ru.vallera.pos.egais.form1.Form1RequestEntity;
import ru.cynelin.start.server.KabinetMapper;

public class TaskResult {

    private final long taskId;
    private final TaskType taskType;
    private TaskResultType result;
    private String message;
    private final JsonNode data;
    /**
     * The ERP that sent this result (not sent on).
     */
    @JsonIgnore
    private UUID sourceUUID;

    /**
     * Filled with the exception's simple class name, its message and its full stack trace, in that
     * order.
     */
    private static final String MESSAGE_TEMPLATE = "Exception: %s; Message: %s; StackTrace: %s";

    /**
     * The message from the entity becomes the error text; a non-null reply is parsed with the
     * shared KabinetMapper. The result is SUCCESS only when no error text remains, so an entity
     * with an error message but valid reply data yields ERROR while still carrying the parsed
     * data.
     */
    public static TaskResult of(Form1RequestEntity form1RequestEntity) {
        String errorMsg = form1RequestEntity.getErrorMessage();
        JsonNode jsonNode = null;
        try {
            if (form1RequestEntity.getReplyData() != null) {
                jsonNode = KabinetMapper.INSTANCE.getMapper().readTree(form1RequestEntity.getReplyData());
            }
        } catch (Exception e) {
            // A parse failure replaces any error message the entity already had, and jsonNode
            // stays null.
            errorMsg = String.format(MESSAGE_TEMPLATE, e.getClass().getSimpleName(), e.getMessage(), ExceptionUtils.getStackTrace(e));
        }
        // With no reply data and no error, the result would be an empty SUCCESS, so it is turned
        // into an ERROR with a fixed message instead.
        if (jsonNode == null && errorMsg == null) {
            errorMsg = "Data for Kabinet is NULL";
        }
        return new TaskResult(
                form1RequestEntity.getTaskId(),
                TaskType.valueOf(form1RequestEntity.getTaskType()),
                errorMsg == null ? TaskResultType.SUCCESS : TaskResultType.ERROR,
                errorMsg,
                jsonNode);
    }

    public static TaskResult success(Task task) {
        // Success with neither message nor data.
        return new TaskResult(task.getTaskId(), task.getType(), TaskResultType.SUCCESS, null, null);
    }

    public static TaskResult success(Task task, String message) {
        return new TaskResult(task.getTaskId(), task.getType(), TaskResultType.SUCCESS, message);
    }

    public static TaskResult success(Task task, JsonNode data) {
        return new TaskResult(task.getTaskId(), task.getType(), TaskResultType.SUCCESS, data);
    }


    public static TaskResult warning(Task task, String message) {
        return new TaskResult(task.getTaskId(), task.getType(), TaskResultType.WARNING, message);
    }

    public static TaskResult error(Task task, String message) {
        return new TaskResult(task.getTaskId(), task.getType(), TaskResultType.ERROR, message);
    }

    public static TaskResult error(Task task, Exception ex) {
        // The message can be long, because the whole stack trace is embedded through
        // MESSAGE_TEMPLATE.
        return error(task, String.format(MESSAGE_TEMPLATE, ex.getClass().getSimpleName(), ex.getMessage(), ExceptionUtils.getStackTrace(ex)));
    }

    /**
     * For reading results the ERP sends back.
     */
    private TaskResult() {
        this(0, null, null, null, null);
    }

    public TaskResult(long taskId, TaskType taskType, TaskResultType result, String message) {
        this(taskId, taskType, result, message, null);
    }

    public TaskResult(long taskId, TaskType taskType, TaskResultType result, JsonNode data) {
        this(taskId, taskType, result, null, data);
    }

    /**
     * The constructors with four arguments delegate here, leaving either message or data null.
     */
    public TaskResult(long taskId, TaskType taskType, TaskResultType result, String message, JsonNode data) {
        this.taskId = taskId;
        this.taskType = taskType;
        this.result = result;
        this.message = message;
        this.data = data;
    }

    public long getTaskId() {
        return taskId;
    }

    public TaskResultType getResult() {
        return result;
    }

    public TaskResult setResult(TaskResultType result) {
        this.result = result;
        return this;
    }

    public JsonNode getData() {
        return data;
    }

    /**
     * Jackson skips this getter, so the type does not travel under a taskTypeEnum name.
     */
    @JsonIgnore
    public TaskType getTaskTypeEnum() {
        return taskType;
    }

    public UUID getSourceUUID() {
        return sourceUUID;
    }

    public TaskResult setSourceUUID(UUID sourceUUID) {
        this.sourceUUID = sourceUUID;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public TaskResult setMessage(String message) {
        this.message = message;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TaskResult that = (TaskResult) o;

        if (taskId != that.taskId) return false;
        if (result != that.result) return false;
        return Objects.equals(message, that.message);

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit taskId into an int by XOR-ing its high and low halves, then mixes in
        // the same fields equals compares, so equal objects get equal hashes.
        int result1 = (int) (taskId ^ (taskId >>> 32));
        result1 = 31 * result1 + (result != null ? result.hashCode() : 0);
        result1 = 31 * result1 + (message != null ? message.hashCode() : 0);
        return result1;
    }

    @Override
    public String toString() {
        // The type, message and data parts appear only when non-null; the task id is wrapped in
        // single quotes even though it is a number.
        return "TaskResult{" +
                "taskId='" + taskId + '\'' +
                ", result=" + result +
                (taskType != null ? ", taskType=" + taskType : "") +
                (message != null ? ", message=" + message : "") +
                (data != null ? ", data=" + data : "") +
                '}';
    }
}
