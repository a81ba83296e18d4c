package hr.taltalix.orderman.common;

/**
 * A byte that a state machine does not expect in its current state.
 */
public class StateMachineException extends RuntimeException {

	public StateMachineException( String message ) {
		super( message );
	}

}
