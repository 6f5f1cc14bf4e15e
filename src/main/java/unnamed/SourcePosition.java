package unnamed;

/**
 * Position in a parsed source, reported by MapException.
 */
public final class SourcePosition
{
	/**
	 * Fixed at construction; there is no setter.
	 */
	private final int position;

	public SourcePosition(int position)
	{
		this.position = position;
	}

	public final int getPosition()
	{
		return position;
	}
}
