/*
 * A package-private checked exception that carries no message or extra state.
 */
package quaviVel.app.exoplanetsEVO2;

class EndOfTutorialException extends Exception
{
	private static final long serialVersionUID = 92837492847L;
}
