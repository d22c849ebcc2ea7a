package ru.cynelin.start.services.mission_control;

/**
 * A detected start problem with the texts recovery mode shows. Texts not given come from the type.
 */
public class StartProblem {

	private final StartProblemType type;
	private final String title;
	private final String description;

	public StartProblem(StartProblemType type) {
		this(type, type.getDescription());
	}

	public StartProblem(StartProblemType type, String description) {
		this(type, type.getTitle(), description);
	}

	public StartProblem(StartProblemType type, String title, String description) {
		this.type = type;
		this.title = title;
		this.description = description;
	}

	public StartProblemType getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return type + ": " + title + ". " + description;
	}
}
