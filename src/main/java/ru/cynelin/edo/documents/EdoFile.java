package ru.cynelin.edo.documents;

/**
 * What the files of the document exchange share.
 */
public interface EdoFile {

	/** The header of a file: who sent it and through which operator. */
	interface DocFlowParticipants {
		String getИдОтпр();

		Operator getСвОЭДОтпр();
	}

	/** The operator of the document exchange. */
	interface Operator {
		String getИдЭДО();
	}
}
