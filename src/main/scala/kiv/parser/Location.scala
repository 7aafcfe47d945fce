package kiv.parser

/**
  * Captures source code locations for tokens and phrases.
  *
  * In the absence of a source code location (e.g. for generated parse tree nodes), the special object
  * ZeroLocation is used instead.
  */
case class Location(line: Int,
                    column: Int,
                    /** The 0-based position **/
                    position: Int,
                    /** Length of the location **/
                    length: Int) {
  /** Returns the end of the location (exclusive). */
  def end_position: Int = position + length

  /**
   * Zero acts as identity: two Zeros stay Zero, otherwise the non-Zero side is copied.
   */
  def append(that: Location): Location =
    // Equality is by fields, so any Location(0, 0, 0, 0) counts as ZeroLocation here.
    if (this == ZeroLocation && that == ZeroLocation) ZeroLocation
    else if (that == ZeroLocation) Location(line, column, position, length)
    else if (this == ZeroLocation) Location(that.line, that.column, that.position, that.length)
    else {
      // Covers both spans: 10+5 and 12+8 give position 10, length 10, end 20.
      val end = Math.max(that.end_position, this.end_position)
      val pos = Math.min(that.position, this.position)
      // line and column are taken from whichever location starts first by line, then column
      val (lin, col) =
        if (line < that.line) (line, column)
        else if (line == that.line) (line, Math.min(column, that.column))
        else (that.line, that.column)
      Location(lin, col, pos, end - pos)
    }

  /** Synonym for `append`. */
  def ++(that: Location): Location = this.append(that)

  /** Subtracts `n` from the length of the location. */
  def -(n: Int): Location =
    if (this == ZeroLocation) ZeroLocation
    else Location(line, column, position, this.length - n)

  def toRange : Range = position until (position + length)

  /**
   * The end is exclusive, and ZeroLocation never contains anything, not even 0.
   */
  def contains(pos: Int): Boolean =
    if (this == ZeroLocation) false
    else this.position <= pos && pos < this.position + this.length

}

object Location {

  final implicit class OptLocation(val location: Option[Location]) extends AnyVal {
    def append(that: Option[Location]): Option[Location]  =
      (location ++ that).reduceOption(_ append _)
    def ++(that: Option[Location]): Option[Location] = append(that)
  }

  final implicit class ListLocation(val locations: List[Option[Location]]) extends AnyVal {
    def appendflatten: Option[Location] =
      // An empty list, or one that is all None, gives None.
      locations.foldLeft(None: Option[Location])(_ ++ _)
  }

}
