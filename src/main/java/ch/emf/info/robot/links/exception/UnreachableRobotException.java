package ch.emf.info.robot.links.exception;

/**
 * Levée quand le robot ne peut pas être atteint
 */
public class UnreachableRobotException extends Exception {

    public UnreachableRobotException(String message){
        super(message);
    }
}
