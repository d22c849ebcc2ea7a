package ru.cynelin.start.services.mission_control;

/**
 * Thrown while the cash desk starts when it cannot go on; the loader then shows recovery mode for
 * the problem carried here.
 */
public class RecoveryException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final StartProblem problem;

	public RecoveryException(StartProblem problem) {
		this(problem, problem.toString());
	}

	public RecoveryException(StartProblem problem, String message) {
		super(message);
		this.problem = problem;
	}

	public RecoveryException(StartProblem problem, Throwable cause) {
		super(problem.toString(), cause);
		this.problem = problem;
	}

	public StartProblem getProblem() {
		return problem;
	}
}
