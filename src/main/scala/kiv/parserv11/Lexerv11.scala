/*
 * Turns a character stream into Terminal symbols for a Beaver parser by running a table-driven
 * DFA. The companion object opens one compressed resource when it is first used and reads five
 * tables from it in a fixed order: the character-class map, the action numbers, the row offsets,
 * the transitions and the state attributes. Each instance keeps a growable buffer over a Reader.
 * nextToken first updates the line, column and character counters over the previous match, then
 * steps the DFA from the row of the current lexical state and keeps the longest accepting match.
 * It then maps that state's action number to a token. Names are classified through the Isigmvtype
 * given to the constructor, and some actions change lexical state or return no token, so scanning
 * simply goes on.
 */
package kiv.parserv11 
import beaver.Symbol
import beaver.Scanner
import kiv.parser._
import java.io.DataInputStream
import scala.annotation.tailrec


/**
 * Scanner for the v11 syntax. The DFA tables are loaded from the
 * compressed resource file Lexerv11.spec.
 */
object Lexerv11 {
  
	/** this character denotes the end of file */
	val YYEOF:Int = -1;

	/**
	 * Opens the packed table resource, named after the class's simple name plus ".spec" and looked
	 * up next to the class, and wraps it in an InflaterInputStream so the zlib-compressed data is
	 * inflated while it is read. A missing resource raises an IOException, and any IOException
	 * from building the streams is rethrown with a new message. Because this runs during object
	 * initialisation, a failure here shows up when the object is first used.
	 */
	def getInData(): DataInputStream = {
			val impl_class = classOf[Lexerv11]; 
			val name = impl_class.getName();
			val specname = name.substring(name.lastIndexOf('.')+1) + ".spec";
			val indata = impl_class.getResourceAsStream(specname);
			if (indata==null) throw new java.io.IOException("lexer specification not found");
			try {new java.io.DataInputStream(new java.util.zip.InflaterInputStream(indata))
			} catch {case e:java.io.IOException =>
			    throw new java.io.IOException("Cannot initialized lexer tables:" + e.getMessage());
			}
	}
	/**
	 * One stream is shared by all the unpack methods below, and each of them consumes the next
	 * part of it. The vals that call them must therefore stay in their current order (CMAP,
	 * ACTION, ROWMAP, TRANS, ATTRIBUTE) and before the close at the end of the object.
	 */
	val indata = getInData()

	/** 
	 * The size of the input buffer used for matching
	 *
	 */
	private val ZZ_BUFFERSIZE = 16384;

	/** lexical states */
	val YYINITIAL = 0;
	/**
	 * The lexical state values are even, so that ZZ_LEXSTATE can map each state and the odd slot
	 * after it to one table row; for example, dl is 2 and ZZ_LEXSTATE(2) is 1.
	 */
	val dl = 2;
	/**
	 * Entered by action 65 and left by action 86 once the nesting depth is zero again.
	 */
	val comment = 4;
	/**
	 * Entered by action 136; from then on the DFA starts in row 3 of the transition table.
	 */
	val endstate = 6;

	
	/**
	 * Translates a state to a row index in the transition table
	 */
	private val ZZ_LEXSTATE = Array[Int]( 
			0,  0,  1,  1,  2,  2,  3,  3
			);

	/**
	 * Reads the character classes of all unicode code points.
	 */
	private def zzUnpackCMapData(): Array[Char] = {
			// The array has one slot per Unicode code point, 0 to 0x10FFFF, so ZZ_CMAP can be
			// indexed directly by any code point that nextToken reads.
			val map:Array[Char] = new Array[Char](1114112);
					// Unlike the other unpack methods, this one reads no length prefix; it relies
					// on a fixed count of packed chars.
					var i = 0; /* index in packed string  */
							var j = 0; /* index in unpacked array */
									// Reads exactly 444 chars, which is 222 run-length pairs of
									// (count, class). Each pair fills count consecutive code
									// points with the same character class.
									while (i < 444) {
									// readChar reads two bytes as an unsigned 16-bit value, so a
									// run can cover at most 65535 code points. The do-while writes
									// at least one entry, so a count of 0 still fills one slot.
									var count:Int = indata.readChar().toInt; i+=1;
									    val value:Char = indata.readChar(); i+=1;
									do { map(j) = value; j+=1; count-=1 } while (count > 0);
									}
					// Slots not reached by the runs keep the default char value 0.
					map
	}

	/** 
	 * Translates characters to character classes
	 */
	val ZZ_CMAP = zzUnpackCMapData();

	/**
	 * Action numbers are stored as run-length pairs after an Int that gives how many chars follow;
	 * i counts chars, so each pair advances it by 2.
	 */
	private def zzUnpackActionData(): Array[Int] = {
			// The array has one entry per DFA state and is indexed by the accepting state that
			// nextToken records in zzAction.
			val result:Array[Int] = new Array[Int](2942);
					var i = 0; /* index in packed string  */
							var j = 0; /* index in unpacked array */
									// len counts chars, not pairs. A prefix of 6 means three
									// (count, value) pairs.
									val len = indata.readInt()
									while (i < len) {
									var count:Int = indata.readChar().toInt; i+=1;
									    val value:Int = indata.readChar().toInt; i+=1;
									do { result(j) = value; j+=1; count-=1 } while (count > 0);
									}
					result
	}

	/**
	 * ZZ_ACTION[i] is the action that has to be performed when the scanner
	 * stops in the accepting state i.
	 */
	val ZZ_ACTION = zzUnpackActionData();

	/**
	 * Row offsets are 32-bit values, so they are not run-length coded; each entry takes two
	 * consecutive chars.
	 */
	private def zzUnpackRowMapData(): Array[Int] = {
			val result:Array[Int] = new Array[Int](2942);
					var i = 0; /* index in packed string  */
							var j = 0; /* index in unpacked array */
									val len = indata.readInt()
									while (i < len) {
									// The first char gives the upper 16 bits. For example, the
									// chars 0x0001 then 0x0002 unpack to 0x00010002, or 65538.
									val high:Int = indata.readChar().toInt<<16; i+=1;
									    // Only one entry is written per two chars read, so len
									    // must be twice the number of states stored.
									    result(j) = high | indata.readChar().toInt; i+=1; j+=1;
									}
					result
	}

	/**
	 * ZZ_ROWMAP[i] maps a state to an index into the ZZ_TRANS array.
	 */
	val ZZ_ROWMAP = zzUnpackRowMapData();

	/**
	 * Unpacks the flat transition table. Entries are found at ZZ_ROWMAP(state) plus the character
	 * class.
	 */
	private def zzUnpackTransData(): Array[Int] = {
			val result:Array[Int] = new Array[Int](273486);
					var i = 0; /* index in packed string  */
							var j = 0; /* index in unpacked array */
									// A char length prefix again, followed by run-length (count,
									// value) pairs.
									val len = indata.readInt()
									while (i < len) {
									var count:Int = indata.readChar().toInt; i+=1;
									    var value:Int = indata.readChar().toInt; i+=1;
									// Values are stored plus one, so a stored 0 becomes -1.
									// nextToken reads -1 as "no transition" and stops extending
									// the match there.
									value-=1;
									do { result(j) = value; j+=1; count-=1 } while (count > 0);
									}
					result
	}

	/** 
	 * The transition table of the DFA
	 */
	val ZZ_TRANS = zzUnpackTransData();

	/* error codes */
	private val ZZ_UNKNOWN_ERROR = 0;
	/**
	 * These codes are indices into ZZ_ERROR_MSG, so their order must match the message list.
	 */
	private val ZZ_NO_MATCH = 1;
	private val ZZ_PUSHBACK_2BIG = 2;

	/* error messages for the codes above */
	private val ZZ_ERROR_MSG = List[String]( 
			"Unknown internal scanner error", 
			"Error: could not match input",
			"Error: pushback value was too large"
			);

	/**
	 * Attribute values use the same run-length coding as the action table: an Int char count, then
	 * (count, value) pairs.
	 */
	private def zzUnpackAttributeData(): Array[Int] = {
			val result:Array[Int] = new Array[Int](2942);
					var i = 0; /* index in packed string  */
							var j = 0; /* index in unpacked array */
									val len = indata.readInt()
									while (i < len) {
									var count:Int = indata.readChar().toInt; i+=1;
									    val value:Int = indata.readChar().toInt; i+=1;
									do { result(j) = value; j+=1; count-=1 } while (count > 0);
									}
					result
	}

	/**
	 * Attributes of the DFA states (bit 1: accepting, bit 8: no further transitions).
	 */
	val ZZ_ATTRIBUTE = zzUnpackAttributeData();
	// Closes the shared stream after the last table has been read. Any table val declared below
	// this line would find the stream already closed.
	indata.close()

}

/**
 * Scanner state lives entirely in the private fields below, so each instance scans one input at a
 * time and must not be shared between concurrent callers. The tables in the companion object are
 * shared by all instances.
 */
class Lexerv11 extends Scanner with CurrentRegexMatch {
	import Lexerv11._

	/** the input device */
	private var zzReader:java.io.Reader = null;
	/** the current state of the DFA */
	private var zzState:Int = 0;
	/** the current lexical state */
	private var zzLexicalState:Int = YYINITIAL;
	/** this buffer contains the current text to be matched and is
  the source of the yytext() string */
	private var zzBuffer:Array[Char] = new Array[Char](ZZ_BUFFERSIZE);
	/** the textposition at the last accepting state */
	private var zzMarkedPos:Int = 0;
	/** the current text position in the buffer */
	private var zzCurrentPos:Int = 0;
	/** startRead marks the beginning of the yytext() string in the buffer */
	private var zzStartRead:Int = 0;
	/** endRead marks the last character in the buffer, that has been read
  from input */
	private var zzEndRead:Int = 0;
	/** number of newlines encountered up to the start of the matched text */
	private var yyline:Int = 0;
	/**
	 * the number of characters up to the start of the matched text
	 */
	private var yychar:Int = 0;
	/** number of characters from the last newline up to the start of the 
  matched text
	 */
	private var yycolumn:Int = 0;
	/** 
	 * zzAtBOL == true <=> the scanner is currently at the beginning of a line
	 */
	var zzAtBOL = true;
	/** zzAtEOF == true <=> the scanner is at the EOF */
	private var zzAtEOF = false;
	/** denotes if the user-EOF-code has already been executed */
	private var zzEOFDone = false;
	/** 1 if a high surrogate at the end of the buffer is held back until its low surrogate is read */
	private var zzFinalHighSurrogate:Int = 0;

	/**
	 * Builds a token whose value is null, placed at the current match start (line, column,
	 * character offset) with the match length.
	 */
	private def tok(id:Short):Symbol = {
			return new Terminal(id, yyline, yycolumn, yychar, yylength(), null);
	}

	/**
	 * Any value, including an Int, is cast to AnyRef; an Int becomes a boxed Integer, as in the
	 * T_LEFT_N actions.
	 */
	private def tok(id:Short, value:Any):Symbol = {
			return new Terminal(id, yyline, yycolumn, yychar, yylength(), value.asInstanceOf[AnyRef]);
	}

	/**
	 * Unlike tok with an Int, this wraps the number together with the match location in an
	 * IntAndLocation.
	 */
	private def itok(id:Short, i:Int):Symbol = new Terminal(id, yyline, yycolumn, yychar, yylength(), new IntAndLocation(i, location()))

	/**
	 * The location uses the counters as nextToken set them for the current match, so it is only
	 * meaningful inside an action.
	 */
	def location() : Location = new Location(yyline, yycolumn, yychar, yylength())
	def strlocation(str:String):StringAndLocation = StringAndLocation(str, location())

	private def substrcopy0(t:String) : String = t.substring(0,t.length)
	/**
	 * Drops trailing apostrophes by walking len back from the last index. For "x''" with len 2, it
	 * steps to 1 and then 0 and returns "x"; a text made only of apostrophes gives "". len must be
	 * at most t.length-1.
	 */
	@tailrec private def substrcopynoprimes(t:String, len:Int):String = {
			if (len>=0 && t(len)=='\'') substrcopynoprimes(t, len-1)
			else t.substring(0,len+1)
	}

	/**
	 * substrcopy1 drops the first char and substrcopy2 the last one; each needs a non-empty
	 * string.
	 */
	private def substrcopy1(t:String) : String = t.substring(1,t.length)
	private def substrcopy2(t:String) : String = t.substring(0,t.length-1)
	/**
	 * Drops both the first and the last char, for example turning "\"ab\"" into "ab". The input
	 * needs at least two chars.
	 */
	private def substrcopy12(t:String) : String = t.substring(1,t.length-1)
	/**
	 * Returns the text after the first colon with the final char dropped. For "a:bc;", the colon
	 * is at 1, so the result is substring(2, 4), which is "bc"; a text without a colon gives "".
	 */
	private def substrcopy7(t:String) : String = {
			val i = t.indexOf(':')
			if (i==(-1)) return ""
			return t.substring(i+1, t.length-1)
	}

	/**
	 * Keeps error messages short by showing at most the first 30 chars of the bad token.
	 */
	private def errorstring(t:String) : String = {
			val x = t.length;
			if (x>30) return "Unparsable token starting with: "+t.substring(0,30);
			return "Unparsable token: "+t.substring(0,x)
	}

	/**
	 * Records yychar, the offset of the current match start. It is set by the two-argument
	 * constructor, by action 54 and when a comment closes at depth zero.
	 */
	var token_start = 0
	/**
	 * Depth of nested comments in the comment state. Action 65 resets it to 0, action 87
	 * increments it, and action 86 decrements it or, at 0, leaves the comment state.
	 */
	var nesting = 0

	/**
	 * Only the two-argument constructor sets this. The name-classifying actions call it through
	 * SIGTYPE, OUTSIGTYPE and MVTYPE, so a scanner built with only a Reader cannot run those
	 * actions.
	 */
	private var sigmvtype:Isigmvtype = null

	/**
	 * These three lookups return an Int code that the actions below map to terminal kinds; codes
	 * that no case lists fall through to each match's default case.
	 */
	private def SIGTYPE(str:String) : Int = sigmvtype.sigtype(str)
	private def OUTSIGTYPE(str:String) : Int = sigmvtype.outsigtype(str)
	private def MVTYPE(str:String) : Int = sigmvtype.mvtype(str)

	/**
	 * The primary constructor runs first and allocates the buffer. Scanning then starts in state
	 * dl rather than YYINITIAL.
	 */
	def this(input:java.io.Reader, sigmvtype:Isigmvtype) = {
			this();
			this.zzReader = input;
			// yychar is still 0 here, so token_start starts at the beginning of the input.
			token_start=yychar; yybegin(dl);
			this.sigmvtype=sigmvtype
	}


	/**
	 * Creates a new scanner
	 *
	 * @param   in  the java.io.Reader to read input from.
	 */
	def this(in:java.io.Reader) = {
			// This scanner starts in YYINITIAL and has no sigmvtype.
			this();
			this.zzReader = in;
	}

	/** 
	 * Refills the input buffer.
	 *
	 * @return      <code>false</code>, iff there was new input.
	 * 
	 * @exception   java.io.IOException  if any I/O-Error occurs
	 */
	@throws(classOf[java.io.IOException])
			private def zzRefill():Boolean = {

					/* first: make room (if you can) */
					if (zzStartRead > 0) {
						// Before compacting, a high surrogate held back at the end of the buffer
						// is counted again, so it is moved along with the rest of the unread text.
						zzEndRead += zzFinalHighSurrogate;
						zzFinalHighSurrogate = 0;
						// Moves the text from zzStartRead onwards, which is the current match plus
						// any unread input, to the front of the buffer. This frees space without
						// losing the partial match.
						System.arraycopy(zzBuffer, zzStartRead,
								zzBuffer, 0,
								zzEndRead-zzStartRead);

						/* translate stored positions */
						zzEndRead-= zzStartRead;
						// Every stored position moves down by the same shift. For example, with
						// zzStartRead 100 and zzCurrentPos 130, zzCurrentPos becomes 30 and
						// zzStartRead becomes 0.
						zzCurrentPos-= zzStartRead;
						zzMarkedPos-= zzStartRead;
						zzStartRead = 0;
					}

					/* is the buffer big enough? */
					if (zzCurrentPos >= zzBuffer.length - zzFinalHighSurrogate) {
						/* if not: blow it up */
						val newBuffer = new Array[Char](zzBuffer.length*2);
						// Doubles the buffer when the match already fills it, so a token longer
						// than 16384 chars can still be scanned. The old contents keep their
						// positions.
						Array.copy(zzBuffer, 0, newBuffer, 0, zzBuffer.length);
						zzBuffer = newBuffer;
						zzEndRead += zzFinalHighSurrogate;
						zzFinalHighSurrogate = 0;
					}

					/* fill the buffer with new input */
					val requested = zzBuffer.length - zzEndRead;           
					// Asks the Reader for as many chars as there is room left after zzEndRead.
					val numRead = zzReader.read(zzBuffer, zzEndRead, requested);

					/* not supposed to occur according to specification of java.io.Reader */
					if (numRead == 0) {
						// A Reader that returns 0 here would make scanning loop forever, so it is
						// treated as an I/O error.
						throw new java.io.IOException("Reader returned 0 characters. See JFlex examples/zero-reader for a workaround.");
					}
					// A positive count means new text arrived; the method then returns false.
					if (numRead > 0) {
						zzEndRead += numRead;
						/* A high surrogate at the end needs its low surrogate: hold it back
               if the buffer is full, otherwise read one more char. */
						if (Character.isHighSurrogate(zzBuffer(zzEndRead - 1))) {
							// The buffer is full, so the lone high surrogate is left out of the
							// readable region and zzFinalHighSurrogate remembers it. It is counted
							// again on the next refill, once its low surrogate can follow.
							if (numRead == requested) {
								zzEndRead -= 1;
								zzFinalHighSurrogate = 1;
							} else {
								// There is room, so one more char is read at once to complete the
								// pair. If the stream ends here, end of input is reported even
								// though chars were added in this call.
								val c = zzReader.read();
								if (c == -1) {
									return true;
								}
								zzBuffer(zzEndRead) = c.toChar;
								zzEndRead += 1;
							}
						}
						/* potentially more input available */
						return false;
					}

					/* numRead < 0 ==> end of stream */
					return true;
	}


	/**
	 * Closes the input stream.
	 */
	final def yyclose():Unit = {
			// Once zzAtEOF is set, nextToken does not call zzRefill again and sees YYEOF as soon
			// as the buffer is exhausted.
			zzAtEOF = true;            /* indicate end of file */
			// Setting the end to the match start leaves nothing readable in the buffer.
			zzEndRead = zzStartRead;  /* invalidate buffer    */

			if (zzReader != null)
				zzReader.close();
	}


	/**
	 * Resets the scanner to read from a new input stream.
	 * Does not close the old reader.
	 *
	 * All internal variables are reset, the old input stream 
	 * <b>cannot</b> be reused (internal buffer is discarded and lost).
	 * Lexical state is set to <tt>YYINITIAL</tt>.
	 *
	 * @param reader   the new input stream 
	 */
	final def yyreset(reader:java.io.Reader):Unit = {
			// The current lexical state, comment nesting, token_start and sigmvtype are not
			// touched here, apart from the lexical state being set to YYINITIAL below.
			zzReader = reader;
			zzAtBOL  = true;
			zzAtEOF  = false;
			zzEOFDone = false;
			// The nested assignments set zzStartRead and zzEndRead both to 0.
			zzEndRead=  {zzStartRead = 0; zzStartRead}
			zzCurrentPos = { zzMarkedPos = 0; zzMarkedPos }
			zzFinalHighSurrogate = 0;
			// The chained assignments zero yycolumn, yychar and yyline.
			yyline={yychar={yycolumn = 0; yycolumn}; yychar}
			zzLexicalState = YYINITIAL;
			// A buffer that grew for a long token is replaced by one of the default size; a
			// default-size buffer is kept.
			if (zzBuffer.length > ZZ_BUFFERSIZE)
				zzBuffer = new Array[Char](ZZ_BUFFERSIZE);
	}


	/**
	 * Returns the current lexical state.
	 */
	final def yystate():Int = {
			// Returns one of the even state constants, such as YYINITIAL, dl, comment or endstate.
			return zzLexicalState;
	}


	/**
	 * Enters a new lexical state
	 *
	 * @param newState the new lexical state
	 */
	final def yybegin(newState:Int):Unit = {
			// Takes effect at the start of the next match, when nextToken looks up ZZ_LEXSTATE.
			// Actions 65, 86 and 136 switch state this way and return no token.
			zzLexicalState = newState;
	}


	/**
	 * Returns the text matched by the current regular expression.
	 */
	final def yytext():String = new String( zzBuffer, zzStartRead, zzMarkedPos-zzStartRead )


	/**
	 * Returns the character at position <tt>position</tt> from the 
	 * matched text. 
	 * 
	 * It is equivalent to yytext().charAt(position), but faster
	 *
	 * @param position the position of the character to fetch. 
	 *            A value from 0 to yylength()-1.
	 *
	 * @return the character at position position
	 */
	final def yycharat(position:Int):Char = {
			// Reads the buffer directly without a range check against yylength, so positions
			// beyond the match return whatever chars follow it.
			return zzBuffer(zzStartRead+position);
	}


	/**
	 * Returns the length of the matched text region.
	 */
	final def yylength():Int = {
			// zzMarkedPos is the end of the longest accepting match, so a match that reached no
			// accepting state has length 0.
			return zzMarkedPos-zzStartRead;
	}


	/**
	 * Reports an error that occured while scanning.
	 * 
	 * In a wellformed scanner (no or only correct usage of 
	 * yypushback(int) and a match-all fallback rule) this method 
	 * will only be called with things that "Can't Possibly Happen".
	 *
	 * Usual syntax/scanner level error handling should be done
	 * in error fallback rules.
	 *
	 * @param   errorCode  the code of the errormessage to display
	 */
	private def zzScanError(errorCode:Int):Nothing = {
			// Every path ends in a thrown Error, which is why the result type is Nothing.
			var message = "";
			try {
				message = ZZ_ERROR_MSG(errorCode);
			} catch {case e:ArrayIndexOutOfBoundsException =>
				message = ZZ_ERROR_MSG(ZZ_UNKNOWN_ERROR);
			}

			throw new Error(message); 
	} 


	/**
	 * Pushes the specified amount of characters back into the input stream.
	 *
	 * They will be read again by then next call of the scanning method
	 *
	 * @param number  the number of characters to be read again.
	 *                This number must not be greater than yylength()!
	 */
	def yypushback(number:Int):Unit = {
			// A pushback cannot reach further back than the start of the current match.
			if ( number > yylength() )
				zzScanError(ZZ_PUSHBACK_2BIG);

			// Moving the match end back means the next nextToken call starts scanning at the
			// pushed-back chars. Because line counting covers only zzStartRead to zzMarkedPos,
			// those chars are counted only once, when they are matched again.
			zzMarkedPos -= number;
	}


	/**
	 * Resumes scanning until the next regular expression is matched,
	 * the end of input is encountered or an I/O-Error occurs.
	 *
	 * @return      the next token
	 * @exception   java.io.IOException  if any I/O-Error occurs
	 */
	@throws(classOf[java.io.IOException])
	def nextToken():Symbol = {
			// Holds the code point just read, or YYEOF once input is exhausted.
			var zzInput:Int = 0;
			var zzAction = 0;

		// cached fields:
		var zzCurrentPosL:Int = 0;
		var zzMarkedPosL:Int = 0;
		// Local copies of the buffer and positions are used in the inner loop. They must be
		// reloaded after every zzRefill, because refilling can move text and replace the buffer
		// array.
		var zzEndReadL = zzEndRead;
		var zzBufferL = zzBuffer;

		// actions that produce no token leave this null and scanning goes on
		var result:Symbol = null

		// Actions that only change state or skip input return null, so the loop starts a new match
		// right after the previous one.
		while (result == null) {
			// At this point the region from zzStartRead to zzMarkedPos is the previous match, or
			// empty on the first call. The counters below are advanced over it before a new match
			// begins.
			zzMarkedPosL = zzMarkedPos;

							// Adds the length of the previous match, so yychar becomes the offset
							// of the match about to start. Matches that produced no token are
							// still counted.
							yychar+= zzMarkedPosL-zzStartRead;

							var zzR = false;
							var zzCh:Int = 0
							var zzCharCount:Int = 0;

							// Walks the previous match one code point at a time, so that a
							// surrogate pair adds 1 to the column, not 2.
							zzCurrentPosL = zzStartRead
							while (zzCurrentPosL < zzMarkedPosL) {
								// The limit zzMarkedPosL stops codePointAt from joining a high
								// surrogate with a char beyond the match.
								zzCh = Character.codePointAt(zzBufferL, zzCurrentPosL, zzMarkedPosL);
								zzCharCount = Character.charCount(zzCh);
								zzCh match {
								// The code points VT, FF, NEL, LS and PS each start a new line and
								// reset the column.
								case 11 | 12 | 133 | 8232 | 8233 => 
									yyline=yyline+1;
								yycolumn=0;
								zzR=false;
								// A CR counts as a line break at once. zzR remembers it, so that
								// an LF right after it is not counted a second time.
								case 13 =>
								yyline=yyline+1;
								yycolumn=0;
								zzR=true;
								// An LF directly after a CR belongs to the same break. For
								// "a\r\nb", the CR adds a line and the LF adds none.
								case 10 =>
								if (zzR) zzR=false
								else {
									yyline=yyline+1;
									yycolumn=0;
								}
								// Any other code point moves the column along and ends a pending
								// CR.
								case _ => 
								zzR=false;
								yycolumn=yycolumn+zzCharCount;
								}
								zzCurrentPosL += zzCharCount;
							}

			// The match ended with a CR. If the next, not yet matched char is LF, it will be
			// counted as a new line when its own match is processed, because zzR starts false
			// again then. The extra line counted for the CR is therefore taken back here.
			if (zzR) {
				// peek one character ahead if it is \n (if we have counted one line too much)
				var zzPeek=false;
				// The next char is already in the buffer, so it can be checked without reading.
				if (zzMarkedPosL < zzEndReadL) 
					zzPeek = zzBufferL(zzMarkedPosL) == '\n'
							else if (zzAtEOF)
								zzPeek = false;
							else {
								// Peeking needs more input. After the refill, the cached locals
								// are reloaded because the text may have moved.
								val eof = zzRefill();
								zzEndReadL = zzEndRead;
								zzMarkedPosL = zzMarkedPos;
								zzBufferL = zzBuffer;
								if (eof) 
									zzPeek = false;
								else 
									zzPeek = zzBufferL(zzMarkedPosL) == '\n';
							}
				// For input "x\r" followed later by "\ny", this undoes the CR's line, so the LF
				// alone brings the line count up by one.
				if (zzPeek) yyline -= 1
			}
		// A value of -1 means no accepting state has been seen yet. If it stays -1, the action
		// switch takes the default case and reports a no-match error.
		zzAction = -1;

		// The new match starts where the previous one ended. The nested assignments set
		// zzStartRead, zzCurrentPos and the local cursor to the same position.
		zzCurrentPosL = {zzCurrentPos={zzStartRead = zzMarkedPosL; zzStartRead}; zzCurrentPos}

		// Each lexical state has its own start row; for example, comment (4) starts in row 2.
		zzState = ZZ_LEXSTATE(zzLexicalState)

		// set up zzAction for empty match case:
		var zzAttributes = ZZ_ATTRIBUTE(zzState)
		// If the start state itself accepts, its action applies to an empty match until a longer
		// match is found.
		if ( (zzAttributes & 1) == 1 ) {
			zzAction = zzState;
		}

		// The loop runs until there is no transition, until input ends, or until an accepting
		// state has no outgoing transitions.
		var continueloop = true
		while (continueloop) {

			// Reads one full code point. charCount makes the cursor step over both halves of a
			// surrogate pair.
			if (zzCurrentPosL < zzEndReadL) {
				zzInput = Character.codePointAt(zzBufferL, zzCurrentPosL, zzEndReadL);
				zzCurrentPosL += Character.charCount(zzInput);
			}
			else if (zzAtEOF) {
				// Input is exhausted after an earlier refill, so the match stops at its current
				// length.
				zzInput = YYEOF;
				continueloop = false;
			}
			else {
				// store back cached positions
				zzCurrentPos  = zzCurrentPosL;
				zzMarkedPos   = zzMarkedPosL;
				// A true result means end of input; the loop then stops, and the longest accepting
				// match found so far, if any, is kept.
				val eof = zzRefill();
				// get translated positions and possibly new buffer
				zzCurrentPosL  = zzCurrentPos;
				zzMarkedPosL   = zzMarkedPos;
				zzBufferL      = zzBuffer;
				zzEndReadL     = zzEndRead;
				if (eof) {
					zzInput = YYEOF;
					continueloop = false;
				}
				else {
					zzInput = Character.codePointAt(zzBufferL, zzCurrentPosL, zzEndReadL);
					zzCurrentPosL += Character.charCount(zzInput);
				}
			}
			if (continueloop) {
				// The next state is found by adding the character class to the row offset of the
				// current state. For example, if state s has offset 500 and the char has class 7,
				// the entry read is ZZ_TRANS(507).
				val zzNext = ZZ_TRANS(ZZ_ROWMAP(zzState) + ZZ_CMAP(zzInput));
				// -1 means no transition from this state on this class. The match then ends at the
				// last accepting position, which gives longest-match behaviour.
				if (zzNext == -1) continueloop = false
				else {
					zzState = zzNext;

					zzAttributes = ZZ_ATTRIBUTE(zzState);
					if ( (zzAttributes & 1) == 1 ) {
						zzAction = zzState;
						// Remembers the end of this accepting prefix. Chars read after it are
						// scanned again by the next match if no longer accepting state follows.
						zzMarkedPosL = zzCurrentPosL;
						// When an accepting state has no outgoing transitions, reading further
						// cannot lengthen the match, so the loop stops without consuming another
						// char.
						if ( (zzAttributes & 8) == 8 ) continueloop = false;
					}
				}
			}

		}

		// store back cached position
		zzMarkedPos = zzMarkedPosL;

		// End of input with no new chars consumed produces the EOF token instead of an action.
		// Since zzAtEOF stays set, every later call returns EOF as well.
		if (zzInput == YYEOF && zzStartRead == zzCurrentPos) {
			zzAtEOF = true
			// This returns directly from nextToken and bypasses the result loop.
			return tok(Terminals.EOF, "end-of-file");
		}
			// A negative zzAction (no accepting state reached) is kept as -1; otherwise the state
			// number is translated into its action number.
			val act:Int = if (zzAction < 0) zzAction else ZZ_ACTION(zzAction);
			// Each case yields a Symbol, or null to keep scanning. Apart from the EOF check, every
			// exit from nextToken either returns a non-null Symbol or throws.
			result = (act: @annotation.switch) match {
			// Input that no other rule matches is reported as a Scanner.Exception at the current
			// line and column, with the text cut to 30 chars.
			case 1 => 
			{
					// yytext here is the whole unmatched token, so the message shows what the
					// scanner could not use.
					throw new Scanner.Exception(yyline, yycolumn, errorstring(yytext()));
			}
			// Names are classified by the signature lookup, so the same text can become a sort,
			// variable, procedure or operator of a given infix level, depending on the Isigmvtype.
			case 2 => 
			{ val localval = substrcopy0(yytext())
					// The token value carries the text and its location, built once and shared by
					// every branch below.
					val strloc = StringAndLocation(localval, location())
					(SIGTYPE(localval): @annotation.switch) match {
					case 1 => tok(Terminals.T_SORT,strloc)
					case 2 => tok(Terminals.T_XOV,strloc)
					case 3 => tok(Terminals.T_RETURNPROC,strloc)
					case 4 => tok(Terminals.T_PROC,strloc)
					case 6 => tok(Terminals.T_SORT_XOV,strloc)
					// Code 7 marks postfix functions. A name that is exactly one apostrophe gets
					// its own terminal; every other postfix name becomes T_POSTFIXFCT.
					case 7 => (if (localval=="'") tok(Terminals.T_QPOSTFIXFCT,strloc) else tok(Terminals.T_POSTFIXFCT,strloc))
					case 8 => tok(Terminals.T_PRAEFIXFCT,strloc)
					case 10 => tok(Terminals.T_PRAEFIXPRD,strloc)
					case 11 => tok(Terminals.T_METHODFCT,strloc)
					case 15 => tok(Terminals.T_INFIXFCTL15,strloc)
					case 16 => tok(Terminals.T_INFIXFCTL14,strloc)
					case 17 => tok(Terminals.T_INFIXFCTL13,strloc)
					case 18 => tok(Terminals.T_INFIXFCTL12,strloc)
					case 19 => tok(Terminals.T_INFIXFCTL11,strloc)
					case 20 => tok(Terminals.T_INFIXFCTL10,strloc)
					case 21 => tok(Terminals.T_INFIXFCTL9,strloc)
					case 22 => tok(Terminals.T_INFIXFCTL8,strloc)
					case 23 => tok(Terminals.T_INFIXFCTL7,strloc)
					case 24 => tok(Terminals.T_INFIXFCTL6,strloc)
					case 25 => tok(Terminals.T_INFIXFCTL5,strloc)
					case 26 => tok(Terminals.T_INFIXFCTL4,strloc)
					case 27 => tok(Terminals.T_INFIXFCTL3,strloc)
					case 28 => tok(Terminals.T_INFIXFCTL2,strloc)
					case 29 => tok(Terminals.T_INFIXFCTL1,strloc)
					case 30 => tok(Terminals.T_FCT,strloc)
					case 31 => tok(Terminals.T_INFIXFCTR1,strloc)
					case 32 => tok(Terminals.T_INFIXFCTR2,strloc)
					case 33 => tok(Terminals.T_INFIXFCTR3,strloc)
					case 34 => tok(Terminals.T_INFIXFCTR4,strloc)
					case 35 => tok(Terminals.T_INFIXFCTR5,strloc)
					case 36 => tok(Terminals.T_INFIXFCTR6,strloc)
					case 37 => tok(Terminals.T_INFIXFCTR7,strloc)
					case 38 => tok(Terminals.T_INFIXFCTR8,strloc)
					case 39 => tok(Terminals.T_INFIXFCTR9,strloc)
					case 40 => tok(Terminals.T_INFIXFCTR10,strloc)
					case 41 => tok(Terminals.T_INFIXFCTR11,strloc)
					case 42 => tok(Terminals.T_INFIXFCTR12,strloc)
					case 43 => tok(Terminals.T_INFIXFCTR13,strloc)
					case 44 => tok(Terminals.T_INFIXFCTR14,strloc)
					case 45 => tok(Terminals.T_INFIXFCTR15,strloc)
					case 50 => tok(Terminals.T_XOV_POSTFIXFCT,strloc)
					case 51 => tok(Terminals.T_XOV_METHODFCT,strloc)
					case 52 => tok(Terminals.T_SORT_POSTFIXFCT,strloc)
					case 53 => tok(Terminals.T_SORT_METHODFCT,strloc)
					case 54 => tok(Terminals.T_SORT_XOV_POSTFIXFCT,strloc)
					case 55 => tok(Terminals.T_SORT_XOV_METHODFCT,strloc)
					case 60 => tok(Terminals.T_FCT_POSTFIXFCT,strloc)
					case 61 => tok(Terminals.T_FCT_METHODFCT,strloc)
					case 62 => tok(Terminals.T_SORT_FCT_POSTFIXFCT,strloc)
					case 63 => tok(Terminals.T_SORT_FCT_METHODFCT,strloc)
					// Code 46 and the default differ only for names not ending in "#": code 46
					// gives T_NON_XOV_SYM, while the default gives T_XOV_SYM.
					case 46 => (if (localval.endsWith("#")) tok(Terminals.T_PROC_SYM,strloc) else tok(Terminals.T_NON_XOV_SYM,strloc))
					// An unclassified name ending in "#" is taken as a procedure symbol; any other
					// unclassified name is taken as a variable symbol.
					case _ => (if (localval.endsWith("#")) tok(Terminals.T_PROC_SYM,strloc) else tok(Terminals.T_XOV_SYM,strloc))
					}
			}
			// The value is always the literal "_" with the match location.
			case 3 => 
			{ tok(Terminals.T_UNDERSCORE, strlocation("_")) }
			// The full matched digits are kept as text; no numeric conversion happens in the
			// scanner.
			case 4 => 
			{ tok(Terminals.T_NUMNAT,StringAndLocation(substrcopy0(yytext()),location())) }
			// Bracket tokens like this one carry only a Location, with no text.
			case 5 => 
			{ tok(Terminals.T_ECKIG_ZU, location()) }
			case 6 => 
			{ tok(Terminals.T_DOPPELPUNKT, strlocation(":")) }
			// These actions consume their text and produce no token, so nextToken continues with
			// the next match; their text still advances the position counters.
			case 7 | 50 | 51 | 52 | 53 => 
			null
			case 8 => 
			{ tok(Terminals.T_STRICHPUNKT, strlocation(";")) }
			case 9 => 
			{ tok(Terminals.T_KLAMMER_AUF, location()) }
			case 10 => 
			{ tok(Terminals.T_KLAMMER_ZU, location()) }
			case 11 => 
			{ tok(Terminals.T_STERN, strlocation("*")) }
			// tok with only an id leaves the value null, so the parser gets just the position and
			// length.
			case 12 => 
			{ tok(Terminals.T_DSTRICH) }
			case 13 => 
			{ tok(Terminals.T_STRICH, strlocation("|")) }
			case 14 => 
			{ tok(Terminals.T_LGESCHW, location()) }
			case 15 => 
			{ tok(Terminals.T_LESS, strlocation("<")) }
			case 16 => 
			{ tok(Terminals.T_PLUS, strlocation("+")) }
			case 17 => 
			{ tok(Terminals.T_KOMMA) }
			case 18 => 
			{ tok(Terminals.T_PUNKT) }
			case 19 => 
			{ tok(Terminals.T_GLEICH, strlocation("=")) }
			case 20 => 
			{ tok(Terminals.T_ECKIG_AUF, location()) }
			case 21 => 
			{ tok(Terminals.T_IMPL, strlocation("->")) }
			case 22 => 
			{ tok(Terminals.T_SEQUENT) }
			// This keyword is given the same terminal as a signature infix function of right level
			// 1, with a fixed text.
			case 23 => 
			{ tok(Terminals.T_INFIXFCTR1, strlocation("<->")) }
			case 24 => 
			{ tok(Terminals.T_ALL, strlocation("\u2200")) }
			case 25 => 
			{ tok(Terminals.T_EX, strlocation("\u2203")) }
			// The keyword gets the prefix-predicate terminal that action 2 uses for names with
			// code 10, so both reach the parser in the same form.
			case 26 => 
			{ tok(Terminals.T_PRAEFIXPRD, strlocation("not")) }
			// The keyword shares the right-level-4 infix terminal with signature functions of code
			// 34.
			case 27 => 
			{ tok(Terminals.T_INFIXFCTR4, strlocation("and")) }
			case 28 => 
			{ tok(Terminals.T_OR, strlocation("or")) }
			case 29 => 
			{ tok(Terminals.T_DIA_AUF,location()) }
			case 30 => 
			{ tok(Terminals.T_DIA_ZU,location()) }
			case 31 => 
			{ tok(Terminals.T_SDIA_AUF,location()) }
			case 32 => 
			{ tok(Terminals.T_SDIA_ZU,location()) }
			// The product sign is classified through the signature. Codes 39 and 42 select two
			// special terminals, any other code gives T_KREUZ, and the value text is the same in
			// all three cases.
			case 33 => 
			{ (SIGTYPE(yytext()): @annotation.switch) match { 
				case 39 => tok(Terminals.T_KREUZR9, strlocation("\u00D7"))
				case 42 => tok(Terminals.T_KREUZR12, strlocation("\u00D7"))
				case _ => tok(Terminals.T_KREUZ, strlocation("\u00D7"))
			} }
			case 34 => 
			{ tok(Terminals.T_NOTGLEICH, strlocation("\u2260")) }
			case 35 => 
			{ tok(Terminals.T_LSEM,location()) }
			case 36 => 
			{ tok(Terminals.T_LCEIL,location()) }
			case 37 => 
			{ tok(Terminals.T_LFLOOR,location()) }
			case 38 => 
			{ tok(Terminals.T_LQUINE,location()) }
			case 39 => 
			{ tok(Terminals.T_ITE) }
			case 40 => 
			{ tok(Terminals.T_LAMBDA, strlocation("\u03BB")) }
			case 41 => 
			{ tok(Terminals.T_ALWAYS,location()) }
			case 42 => 
			{ tok(Terminals.T_EVENTUALLY,location()) }
			case 43 => 
			{ tok(Terminals.T_SNX,location()) }
			case 44 => 
			{ tok(Terminals.T_WNX,location()) }
			// Closing brackets for this bracket kind are classified by OUTSIGTYPE: codes 1 to 4
			// pick the plain, infix, prefix or postfix variant, and any other code gives the plain
			// symbol terminal. Actions 46 to 49, 82, 83 and 85 follow the same pattern for other
			// brackets.
			case 45 => 
			{ val localval = substrcopy0(yytext())
					val strloc = StringAndLocation(localval, location())
					(OUTSIGTYPE(localval): @annotation.switch) match {
					case 1 => tok(Terminals.T_RSEMOUTFCT,strloc)
					case 2 => tok(Terminals.T_RSEMOUTINFCT,strloc)
					case 3 => tok(Terminals.T_RSEMOUTPREFCT,strloc)
					case 4 => tok(Terminals.T_RSEMOUTPOSTFCT,strloc)
					case _ => tok(Terminals.T_RSEMSYM,strloc)
					}
			}
			case 46 => 
			{ val localval = substrcopy0(yytext())
					val strloc = StringAndLocation(localval, location())
					(OUTSIGTYPE(localval): @annotation.switch) match {
					case 1 => tok(Terminals.T_RCEILOUTFCT,strloc)
					case 2 => tok(Terminals.T_RCEILOUTINFCT,strloc)
					case 3 => tok(Terminals.T_RCEILOUTPREFCT,strloc)
					case 4 => tok(Terminals.T_RCEILOUTPOSTFCT,strloc)
					case _ => tok(Terminals.T_RCEILSYM,strloc)
					}
			}
			case 47 => 
			{ val localval = substrcopy0(yytext())
					val strloc = StringAndLocation(localval, location())
					(OUTSIGTYPE(localval): @annotation.switch) match {
					case 1 => tok(Terminals.T_RFLOOROUTFCT,strloc)
					case 2 => tok(Terminals.T_RFLOOROUTINFCT,strloc)
					case 3 => tok(Terminals.T_RFLOOROUTPREFCT,strloc)
					case 4 => tok(Terminals.T_RFLOOROUTPOSTFCT,strloc)
					case _ => tok(Terminals.T_RFLOORSYM,strloc)
					}
			}
			case 48 => 
			{ val localval = substrcopy0(yytext())
					val strloc = StringAndLocation(localval, location())
					(OUTSIGTYPE(localval): @annotation.switch) match {
					case 1 => tok(Terminals.T_RQUINEOUTFCT,strloc)
					case 2 => tok(Terminals.T_RQUINEOUTINFCT,strloc)
					case 3 => tok(Terminals.T_RQUINEOUTPREFCT,strloc)
					case 4 => tok(Terminals.T_RQUINEOUTPOSTFCT,strloc)
					case _ => tok(Terminals.T_RQUINESYM,strloc)
					}
			}
			case 49 => 
			{ val localval = substrcopy0(yytext())
					val strloc = StringAndLocation(localval, location())
					(OUTSIGTYPE(localval): @annotation.switch) match {
					case 1 => tok(Terminals.T_RGESCHWOUT,strloc)
					case 2 => tok(Terminals.T_RGESCHWOUTIN,strloc)
					case 3 => tok(Terminals.T_RGESCHWOUTPRE,strloc)
					case 4 => tok(Terminals.T_RGESCHWOUTPOST,strloc)
					case _ => tok(Terminals.T_RGESCHW,strloc)
					}
			}
			// Records where scanning resumes, without emitting a token.
			case 54 => 
			{ token_start=yychar
			  null }
			// The matched text minus its last char is looked up. Codes 2 and 6 (variable kinds in
			// action 2) give T_OLDXOV; anything else gives T_OLDXOV_SYM. Either way, the value
			// holds the shortened text.
			case 55 => 
			{ (SIGTYPE(substrcopy2(yytext())): @annotation.switch) match {
			case 2 => tok(Terminals.T_OLDXOV,StringAndLocation(substrcopy2(yytext()),location()))
			case 6 => tok(Terminals.T_OLDXOV,StringAndLocation(substrcopy2(yytext()),location()))
			case _ => tok(Terminals.T_OLDXOV_SYM,StringAndLocation(substrcopy2(yytext()),location())) } }
			// This is like action 2, but the name is allowed to end in apostrophes; unknown names
			// are then looked up again without them.
			case 56 => 
			{ val localval = substrcopy0(yytext())
					val strloc = StringAndLocation(localval, location())
					(SIGTYPE(localval): @annotation.switch) match {
					case 1 => tok(Terminals.T_SORT,strloc)
					case 2 => tok(Terminals.T_XOV,strloc)
					case 3 => tok(Terminals.T_RETURNPROC,strloc)
					case 4 => tok(Terminals.T_PROC,strloc)
					case 6 => tok(Terminals.T_SORT_XOV,strloc)
					// Unlike action 2, a single apostrophe gets no special terminal here.
					case 7 => tok(Terminals.T_POSTFIXFCT,strloc)
					case 8 => tok(Terminals.T_PRAEFIXFCT,strloc)
					case 10 => tok(Terminals.T_PRAEFIXPRD,strloc)
					case 11 => tok(Terminals.T_METHODFCT,strloc)
					case 15 => tok(Terminals.T_INFIXFCTL15,strloc)
					case 16 => tok(Terminals.T_INFIXFCTL14,strloc)
					case 17 => tok(Terminals.T_INFIXFCTL13,strloc)
					case 18 => tok(Terminals.T_INFIXFCTL12,strloc)
					case 19 => tok(Terminals.T_INFIXFCTL11,strloc)
					case 20 => tok(Terminals.T_INFIXFCTL10,strloc)
					case 21 => tok(Terminals.T_INFIXFCTL9,strloc)
					case 22 => tok(Terminals.T_INFIXFCTL8,strloc)
					case 23 => tok(Terminals.T_INFIXFCTL7,strloc)
					case 24 => tok(Terminals.T_INFIXFCTL6,strloc)
					case 25 => tok(Terminals.T_INFIXFCTL5,strloc)
					case 26 => tok(Terminals.T_INFIXFCTL4,strloc)
					case 27 => tok(Terminals.T_INFIXFCTL3,strloc)
					case 28 => tok(Terminals.T_INFIXFCTL2,strloc)
					case 29 => tok(Terminals.T_INFIXFCTL1,strloc)
					case 30 => tok(Terminals.T_FCT,strloc)
					case 31 => tok(Terminals.T_INFIXFCTR1,strloc)
					case 32 => tok(Terminals.T_INFIXFCTR2,strloc)
					case 33 => tok(Terminals.T_INFIXFCTR3,strloc)
					case 34 => tok(Terminals.T_INFIXFCTR4,strloc)
					case 35 => tok(Terminals.T_INFIXFCTR5,strloc)
					case 36 => tok(Terminals.T_INFIXFCTR6,strloc)
					case 37 => tok(Terminals.T_INFIXFCTR7,strloc)
					case 38 => tok(Terminals.T_INFIXFCTR8,strloc)
					case 39 => tok(Terminals.T_INFIXFCTR9,strloc)
					case 40 => tok(Terminals.T_INFIXFCTR10,strloc)
					case 41 => tok(Terminals.T_INFIXFCTR11,strloc)
					case 42 => tok(Terminals.T_INFIXFCTR12,strloc)
					case 43 => tok(Terminals.T_INFIXFCTR13,strloc)
					case 44 => tok(Terminals.T_INFIXFCTR14,strloc)
					case 45 => tok(Terminals.T_INFIXFCTR15,strloc)
					case 50 => tok(Terminals.T_XOV_POSTFIXFCT,strloc)
					case 51 => tok(Terminals.T_XOV_METHODFCT,strloc)
					case 52 => tok(Terminals.T_SORT_POSTFIXFCT,strloc)
					case 53 => tok(Terminals.T_SORT_METHODFCT,strloc)
					case 54 => tok(Terminals.T_SORT_XOV_POSTFIXFCT,strloc)
					case 55 => tok(Terminals.T_SORT_XOV_METHODFCT,strloc)
					case 60 => tok(Terminals.T_FCT_POSTFIXFCT,strloc)
					case 61 => tok(Terminals.T_FCT_METHODFCT,strloc)
					case 62 => tok(Terminals.T_SORT_FCT_POSTFIXFCT,strloc)
					case 63 => tok(Terminals.T_SORT_FCT_METHODFCT,strloc)
					// The name is not in the signature as written, so the trailing primes are
					// stripped and it is looked up again. For "x''", the lookup uses "x"; code 2
					// or 6 gives T_PRIMEDXOV, and the value still holds "x''".
					case _ => (SIGTYPE(substrcopynoprimes(yytext(),yylength()-1)) match {
					case 2 => tok(Terminals.T_PRIMEDXOV,strloc)
					case 6 => tok(Terminals.T_PRIMEDXOV,strloc)
					case _ => tok(Terminals.T_PRIMED_XOV_SYM,strloc)
					})
					}
			}
			// Tuple selectors are not looked up in the signature; the full text becomes the value.
			case 57 => 
			{ val localval = substrcopy0(yytext())
					val strloc = StringAndLocation(localval, location())
					tok(Terminals.T_TUPLESEL,strloc)
			}
			// This has the same outer-bracket pattern as action 45, but with no infix variant:
			// OUTSIGTYPE code 2 falls to the plain symbol terminal.
			case 58 => 
			{ val localval = substrcopy0(yytext())
					val strloc = StringAndLocation(localval, location())
					(OUTSIGTYPE(localval): @annotation.switch) match {
					case 1 => tok(Terminals.T_RECKIGOUTFCT,strloc)
					case 3 => tok(Terminals.T_RECKIGOUTPREFCT,strloc)
					case 4 => tok(Terminals.T_RECKIGOUTPOSTFCT,strloc)
					case _ => tok(Terminals.T_RECKIGSYM,strloc)
					}
			}
			case 59 => 
			{ tok(Terminals.T_DDOPPELPUNKT) }
			case 60 => 
			{ tok(Terminals.T_LABEL, strlocation(":-")) }
			case 61 => 
			{ tok(Terminals.T_ASSIGN) }
			case 62 => 
			{ tok(Terminals.T_CHOOSE_ASSIGN) }
			// Drops the enclosing delimiters and keeps the contents as the string value.
			case 63 => 
			{ tok(Terminals.T_NUMSTRING,StringAndLocation(substrcopy12(yytext()),location())) }
			case 64 => 
			{ tok(Terminals.T_DO, strlocation("do")) }
			// Entering a comment starts the depth at 0, so only a close at depth 0 leaves the
			// comment state.
			case 65 => 
			{ nesting=0;yybegin(comment)
			  null }
			case 66 => 
			{ tok(Terminals.T_POR, strlocation("or")) }
			case 67 => 
			{ tok(Terminals.T_EX, strlocation("ex")) }
			case 68 => 
			{ tok(Terminals.T_BEGIN_ANNOTATION, strlocation("/*")) }
			case 69 => 
			{ tok(Terminals.T_END_ANNOTATION, strlocation("*/")) }
			// Drops the first char of the match, such as a leading sign or marker, and keeps the
			// rest as the text of an integer literal.
			case 70 => 
			{ tok(Terminals.T_NUMINT,StringAndLocation(substrcopy1(yytext()),location())) }
			case 71 => 
			{ tok(Terminals.T_PEX, location()) }
			case 72 => 
			{ tok(Terminals.T_PALL, location()) }
			// Produces the same terminal as action 29, with a location as its value.
			case 73 => 
			{ tok(Terminals.T_DIA_AUF, location()) }
			case 74 => 
			{ tok(Terminals.T_IN, strlocation("in")) }
			case 75 => 
			{ tok(Terminals.T_IF, strlocation("if")) }
			case 76 => 
			{ tok(Terminals.T_APAR) }
			case 77 => 
			{ tok(Terminals.T_RPAR) }
			case 78 => 
			{ tok(Terminals.T_SPAR) }
			case 79 => 
			{ tok(Terminals.T_IPARR) }
			case 80 => 
			{ tok(Terminals.T_IPARL) }
			case 81 => 
			{ tok(Terminals.T_GLEICH_RANDOM,strlocation("")) }
			case 82 => 
			{ val localval = substrcopy0(yytext())
					val strloc = StringAndLocation(localval, location())
					(OUTSIGTYPE(localval): @annotation.switch) match {
					case 1 => tok(Terminals.T_RDIAOUTFCT,strloc)
					case 2 => tok(Terminals.T_RDIAOUTINFCT,strloc)
					case 3 => tok(Terminals.T_RDIAOUTPREFCT,strloc)
					case 4 => tok(Terminals.T_RDIAOUTPOSTFCT,strloc)
					case _ => tok(Terminals.T_RDIASYM,strloc)
					}
			}
			case 83 => 
			{ val localval = substrcopy0(yytext())
					val strloc = StringAndLocation(localval, location())
					(OUTSIGTYPE(localval): @annotation.switch) match {
					case 1 => tok(Terminals.T_RSDIAOUTFCT,strloc)
					case 2 => tok(Terminals.T_RSDIAOUTINFCT,strloc)
					case 3 => tok(Terminals.T_RSDIAOUTPREFCT,strloc)
					case 4 => tok(Terminals.T_RSDIAOUTPOSTFCT,strloc)
					case _ => tok(Terminals.T_RSDIASYM,strloc)
					}
			}
			case 84 => 
			{ val localval = substrcopy0(yytext())
					val strloc = StringAndLocation(localval, location())
					(MVTYPE(localval): @annotation.switch) match {
					case 11 => tok(Terminals.T_OPMV,strloc)
					case 1 => tok(Terminals.T_FLMV,strloc)
					case 7 => tok(Terminals.T_VDLMV,strloc)
					case 4 => tok(Terminals.T_PROGMV,strloc)
					case 3 => tok(Terminals.T_TERMMV,strloc)
					case 13 => tok(Terminals.T_ESLMV,strloc)
					case 6 => tok(Terminals.T_XMV,strloc)
					case 8 => tok(Terminals.T_VLMV,strloc)
					case 12 => tok(Terminals.T_EHLMV,strloc)
					case 10 => tok(Terminals.T_PARASGMV,strloc)
					case 2 => tok(Terminals.T_EXPRMV,strloc)
					case _ => tok(Terminals.T_TERMMV_SYM,strloc)
					}
			}
			case 85 => 
			{ val localval = substrcopy0(yytext())
					val strloc = StringAndLocation(localval, location())
					(OUTSIGTYPE(localval): @annotation.switch) match {
					case 1 => tok(Terminals.T_RGESCHWOUTFCT,strloc)
					case 2 => tok(Terminals.T_RGESCHWOUTINFCT,strloc)
					case 3 => tok(Terminals.T_RGESCHWOUTPREFCT,strloc)
					case 4 => tok(Terminals.T_RGESCHWOUTPOSTFCT,strloc)
					case _ => tok(Terminals.T_RGESCHWSYM,strloc)
					}
			}
			// A close at depth 0 ends the comment, returns to dl and records the resume offset. A
			// deeper close only reduces the depth, so nested comments must be closed as often as
			// they were opened.
			case 86 => 
			{ if(nesting==0) {token_start=yychar;yybegin(dl)}
			else nesting-=1
			  null }
			// An opener inside a comment increases the depth.
			case 87 => 
			{ nesting+=1
			  null }
			case 88 => 
			{ tok(Terminals.T_PARLABEL) }
			case 89 => 
			{ tok(Terminals.T_RETURNASG) }
			case 90 => 
			{ tok(Terminals.T_ASSIGN_RANDOM,location()) }
			// Like the other quoted literals, only the text between the first and the last char is
			// kept.
			case 91 => 
			{ tok(Terminals.T_SCALADEFSTRING,StringAndLocation(substrcopy12(yytext()),location())) }
			case 92 => 
			{ tok(Terminals.T_ITLOR, strlocation("or*")) }
			case 93 => 
			{ tok(Terminals.T_TRY, strlocation("try")) }
			// The enclosing quote chars are stripped, and the value is the remaining text.
			case 94 => 
			{ tok(Terminals.T_NUMCHAR,StringAndLocation(substrcopy12(yytext()),location())) }
			case 95 => 
			{ tok(Terminals.T_DSTRICH) }
			// The value text is fixed here rather than taken from the match, unlike action 32,
			// which gives the same terminal with a location only.
			case 96 => 
			{ tok(Terminals.T_SDIA_ZU,strlocation("\u298A")) }
			case 97 => 
			{ tok(Terminals.T_ALL, strlocation("all")) }
			case 98 => 
			{ tok(Terminals.T_LET, strlocation("let")) }
			case 99 => 
			{ tok(Terminals.T_ITLIF, strlocation("if*")) }
			case 100 => 
			{ tok(Terminals.T_NFIPAR) }
			case 101 => 
			{ tok(Terminals.T_IPARRB) }
			case 102 => 
			{ tok(Terminals.T_IPARLB) }
			case 103 => 
			{ val localval = substrcopy0(yytext())
					val strloc = StringAndLocation(localval, location())
					// Tuple updates are passed on with their full text and are not classified.
					tok(Terminals.T_TUPLEUPD,strloc)
			}
			case 104 => 
			{ tok(Terminals.T_CALL, strlocation("call")) }
			case 105 => 
			{ tok(Terminals.T_CASE, strlocation("case")) }
			case 106 => 
			{ tok(Terminals.T_ELSE, strlocation("else")) }
			case 107 => 
			{ tok(Terminals.T_THEN, strlocation("then")) }
			case 108 => 
			{ tok(Terminals.T_NOTGLEICH) }
			case 109 => 
			{ tok(Terminals.T_LOOP, strlocation("loop")) }
			case 110 => 
			{ tok(Terminals.T_ITLLET, strlocation("let*")) }
			case 111 => 
			{ tok(Terminals.T_STAR, strlocation("star")) }
			case 112 => 
			{ tok(Terminals.T_SKIP, strlocation("skip")) }
			case 113 => 
			{ tok(Terminals.T_WITH, strlocation("with")) }
			case 114 => 
			{ tok(Terminals.T_WHEN, strlocation("when")) }
			case 115 => 
			{ tok(Terminals.T_LASTSTEP, strlocation("Last")) }
			case 116 => 
			{ tok(Terminals.T_SUSTAINS) }
			case 117 => 
			{ tok(Terminals.T_NFIPARR) }
			case 118 => 
			{ tok(Terminals.T_NFIPARL) }
			case 119 => 
			{ tok(Terminals.T_DPRIME) }
			case 120 => 
			{ tok(Terminals.T_PL_AUF,location()) }
			case 121 => 
			{ tok(Terminals.T_CATCH, strlocation("catch")) }
			case 122 => 
			{ tok(Terminals.T_MATCH, strlocation("match")) }
			case 123 => 
			{ tok(Terminals.T_TIMES, strlocation("times")) }
			case 124 => 
			{ tok(Terminals.T_THROW, strlocation("throw")) }
			case 125 => 
			{ tok(Terminals.T_NFIPAR) }
			case 126 => 
			{ tok(Terminals.T_ABORT, strlocation("abort")) }
			case 127 => 
			{ tok(Terminals.T_AWAIT, strlocation("await")) }
			case 128 => 
			{ tok(Terminals.T_RULE, strlocation("rule")) }
			case 129 => 
			{ tok(Terminals.T_RULES, strlocation("rules")) }
			case 130 => 
			{ tok(Terminals.T_UNTIL, strlocation("until")) }
			case 131 => 
			{ tok(Terminals.T_USING, strlocation("using")) }
			case 132 => 
			{ tok(Terminals.T_SORTS, strlocation("sorts")) }
			case 133 => 
			{ tok(Terminals.T_WHILE, strlocation("while")) }
			case 134 => 
			{ tok(Terminals.T_NFIPARRB) }
			case 135 => 
			{ tok(Terminals.T_NFIPARLB) }
			// Switches to the end state without a token; later matches use that state's table row.
			case 136 => 
			{ yybegin(endstate)
			  null }
			case 137 => 
			{ tok(Terminals.T_CHOOSE, strlocation("choose")) }
			case 138 => 
			{ tok(Terminals.T_MODULE, strlocation("module")) }
			case 139 => 
			{ tok(Terminals.T_ENRICH, strlocation("enrich")) }
			case 140 => 
			{ tok(Terminals.T_EXPORT, strlocation("export")) }
			case 141 => 
			{ tok(Terminals.T_TARGET, strlocation("target")) }
			case 142 => 
			{ tok(Terminals.T_THROWS, strlocation("throws")) }
			case 143 => 
			{ tok(Terminals.T_ATOMIC, strlocation("atomic")) }
			case 144 => 
			{ tok(Terminals.T_ASSERT, strlocation("assert")) }
			case 145 => 
			{ tok(Terminals.T_AXIOMS, strlocation("axioms")) }
			case 146 => 
			{ tok(Terminals.T_RENAME, strlocation("rename")) }
			case 147 => 
			{ tok(Terminals.T_RETURN, strlocation("return")) }
			case 148 => 
			{ tok(Terminals.T_UNLESS, strlocation("unless")) }
			case 149 => 
			{ tok(Terminals.T_LEMMAS, strlocation("lemmas")) }
			// Actions 150 to 158 give T_LEFT_N with the numbers 1 to 9 in order. Because tok is
			// used, the value is a boxed Integer with no location.
			case 150 => 
			{ tok(Terminals.T_LEFT_N,1) }
			case 151 => 
			{ tok(Terminals.T_LEFT_N,2) }
			case 152 => 
			{ tok(Terminals.T_LEFT_N,3) }
			case 153 => 
			{ tok(Terminals.T_LEFT_N,4) }
			case 154 => 
			{ tok(Terminals.T_LEFT_N,5) }
			case 155 => 
			{ tok(Terminals.T_LEFT_N,6) }
			case 156 => 
			{ tok(Terminals.T_LEFT_N,7) }
			case 157 => 
			{ tok(Terminals.T_LEFT_N,8) }
			case 158 => 
			{ tok(Terminals.T_LEFT_N,9) }
			case 159 => 
			{ tok(Terminals.T_LAMBDA, strlocation("lambda")) }
			case 160 => 
			{ tok(Terminals.T_IMPORT, strlocation("import")) }
			case 161 => 
			{ tok(Terminals.T_IFNONE, strlocation("ifnone")) }
			case 162 => 
			{ tok(Terminals.T_PRIO_0) }
			// T_PRIO_N_RIGHT covers 1 to 9 here (actions 163 to 171) and 10 to 16 at actions 190
			// to 196, always as a boxed Integer.
			case 163 => 
			{ tok(Terminals.T_PRIO_N_RIGHT,1) }
			case 164 => 
			{ tok(Terminals.T_PRIO_N_RIGHT,2) }
			case 165 => 
			{ tok(Terminals.T_PRIO_N_RIGHT,3) }
			case 166 => 
			{ tok(Terminals.T_PRIO_N_RIGHT,4) }
			case 167 => 
			{ tok(Terminals.T_PRIO_N_RIGHT,5) }
			case 168 => 
			{ tok(Terminals.T_PRIO_N_RIGHT,6) }
			case 169 => 
			{ tok(Terminals.T_PRIO_N_RIGHT,7) }
			case 170 => 
			{ tok(Terminals.T_PRIO_N_RIGHT,8) }
			case 171 => 
			{ tok(Terminals.T_PRIO_N_RIGHT,9) }
			case 172 => 
			{ tok(Terminals.T_ITLWHILE, strlocation("while*")) }
			case 173 => 
			{ tok(Terminals.T_GLOBAL, strlocation("global")) }
			case 174 => 
			{ tok(Terminals.T_DEFAULT, strlocation("default")) }
			case 175 => 
			{ tok(Terminals.T_ITLCHOOSE, strlocation("choose")) }
			case 176 => 
			{ tok(Terminals.T_DATAASM_OPTIONS, strlocation("options")) }
			case 177 => 
			{ tok(Terminals.T_EXTENDS, strlocation("extends")) }
			case 178 => 
			{ tok(Terminals.T_BLOCKED, strlocation("blocked")) }
			// Actions 179 to 187 map to T_RIGHT_N 1 to 9, again through tok, so the value has no
			// location.
			case 179 => 
			{ tok(Terminals.T_RIGHT_N,1) }
			case 180 => 
			{ tok(Terminals.T_RIGHT_N,2) }
			case 181 => 
			{ tok(Terminals.T_RIGHT_N,3) }
			case 182 => 
			{ tok(Terminals.T_RIGHT_N,4) }
			case 183 => 
			{ tok(Terminals.T_RIGHT_N,5) }
			case 184 => 
			{ tok(Terminals.T_RIGHT_N,6) }
			case 185 => 
			{ tok(Terminals.T_RIGHT_N,7) }
			case 186 => 
			{ tok(Terminals.T_RIGHT_N,8) }
			case 187 => 
			{ tok(Terminals.T_RIGHT_N,9) }
			// itok is used for the numbered rule tokens from here on, so the value is an
			// IntAndLocation. IF_LEFT_N 1 is here, and 2 to 9 are at actions 231 to 238.
			case 188 => 
			{ itok(Terminals.T_IF_LEFT_N,1) }
			case 189 => 
			{ tok(Terminals.T_FORALL_PAR, strlocation("forall||")) }
			// This continues the PRIO_N_RIGHT run from action 171, with the numbers going up by
			// one per action up to 16.
			case 190 => 
			{ tok(Terminals.T_PRIO_N_RIGHT,10) }
			case 191 => 
			{ tok(Terminals.T_PRIO_N_RIGHT,11) }
			case 192 => 
			{ tok(Terminals.T_PRIO_N_RIGHT,12) }
			case 193 => 
			{ tok(Terminals.T_PRIO_N_RIGHT,13) }
			case 194 => 
			{ tok(Terminals.T_PRIO_N_RIGHT,14) }
			case 195 => 
			{ tok(Terminals.T_PRIO_N_RIGHT,15) }
			case 196 => 
			{ tok(Terminals.T_PRIO_N_RIGHT,16) }
			case 197 => 
			{ tok(Terminals.T_WFBOUND, strlocation("wfbound")) }
			case 198 => 
			{ tok(Terminals.T_LASTEXC, strlocation("Lastexc")) }
			case 199 => 
			{ tok(Terminals.T_CONTRACT, strlocation("contract")) }
			case 200 => 
			{ tok(Terminals.T_OWNED_BY, strlocation("owned by")) }
			case 201 => 
			{ tok(Terminals.T_MORPHISM, strlocation("morphism")) }
			case 202 => 
			{ tok(Terminals.T_EQUALITY, strlocation("equality")) }
			case 203 => 
			{ tok(Terminals.T_TLPREFIX,location()) }
			case 204 => 
			{ tok(Terminals.T_THEOREMS, strlocation("theorems")) }
			case 205 => 
			{ tok(Terminals.T_AND_CALL, strlocation("and call")) }
			case 206 => 
			{ tok(Terminals.T_AND_SKIP, strlocation("and skip")) }
			case 207 => 
			{ tok(Terminals.T_ASM_RULE, strlocation("asm rule")) }
			case 208 => 
			{ tok(Terminals.T_RECOVERY, strlocation("recovery")) }
			case 209 => 
			{ tok(Terminals.T_INTERNAL, strlocation("internal")) }
			// IF_RIGHT_N 1 is here, and 2 to 9 follow at actions 266 to 273.
			case 210 => 
			{ itok(Terminals.T_IF_RIGHT_N,1) }
			case 211 => 
			{ tok(Terminals.T_FORALL_SPAR, strlocation("forall||s")) }
			case 212 => 
			{ tok(Terminals.T_FLEXIBLE, strlocation("flexible")) }
			case 213 => 
			{ tok(Terminals.T_PATTERN, strlocation("pattern")) }
			case 214 => 
			{ tok(Terminals.T_PATTERNS, strlocation("patterns")) }
			case 215 => 
			{ tok(Terminals.T_PBLOCKED, strlocation("pblocked")) }
			// Only the text between the first colon and the last char is kept as the value; text
			// without a colon gives an empty string.
			case 216 => 
			{ tok(Terminals.T_COMMENT,StringAndLocation(substrcopy7(yytext()),location())) }
			case 217 => 
			{ tok(Terminals.T_CONTRACTS, strlocation("contracts")) }
			case 218 => 
			{ tok(Terminals.T_CONSTANTS, strlocation("constants")) }
			// CALL_LEFT_N 1 is here, and 2 to 9 are at actions 280 to 287.
			case 219 => 
			{ itok(Terminals.T_CALL_LEFT_N,1) }
			case 220 => 
			{ tok(Terminals.T_ESTABLISH, strlocation("establish")) }
			case 221 => 
			{ tok(Terminals.T_THREAD_ID, strlocation("thread id")) }
			case 222 => 
			{ tok(Terminals.T_ACTUALIZE, strlocation("actualize")) }
			case 223 => 
			{ tok(Terminals.T_AUXILIARY, strlocation("auxiliary")) }
			case 224 => 
			{ tok(Terminals.T_BOTH_MOVER,location()) }
			case 225 => 
			{ tok(Terminals.T_RUNS_WHEN, strlocation("runs when")) }
			case 226 => 
			{ tok(Terminals.T_USEDFOR, strlocation("used for:")) }
			case 227 => 
			{ tok(Terminals.T_LEFT_MOVER,location()) }
			case 228 => 
			{ tok(Terminals.T_INDUCTION, strlocation("induction")) }
			case 229 => 
			{ tok(Terminals.T_INTERFACE, strlocation("interface")) }
			case 230 => 
			{ tok(Terminals.T_INVARIANT, strlocation("invariant")) }
			// Continues IF_LEFT_N from action 188: actions 231 to 238 give 2 to 9.
			case 231 => 
			{ itok(Terminals.T_IF_LEFT_N,2) }
			case 232 => 
			{ itok(Terminals.T_IF_LEFT_N,3) }
			case 233 => 
			{ itok(Terminals.T_IF_LEFT_N,4) }
			case 234 => 
			{ itok(Terminals.T_IF_LEFT_N,5) }
			case 235 => 
			{ itok(Terminals.T_IF_LEFT_N,6) }
			case 236 => 
			{ itok(Terminals.T_IF_LEFT_N,7) }
			case 237 => 
			{ itok(Terminals.T_IF_LEFT_N,8) }
			case 238 => 
			{ itok(Terminals.T_IF_LEFT_N,9) }
			case 239 => 
			{ tok(Terminals.T_FORALL_PAR_NF, strlocation("forall||nf")) }
			case 240 => 
			{ tok(Terminals.T_FUNCTIONS, strlocation("functions")) }
			case 241 => 
			{ tok(Terminals.T_SIGNATURE, strlocation("signature")) }
			case 242 => 
			{ tok(Terminals.T_SKIP_CALL, strlocation("skip call")) }
			case 243 => 
			{ tok(Terminals.T_PARAMETER, strlocation("parameter")) }
			case 244 => 
			{ tok(Terminals.T_WEAKENING, strlocation("weakening")) }
			case 245 => 
			{ tok(Terminals.T_GUARANTEE, strlocation("guarantee")) }
			case 246 => 
			{ tok(Terminals.T_VARIABLES, strlocation("variables")) }
			case 247 => 
			{ tok(Terminals.T_DATA_TYPES, strlocation("data types")) }
			case 248 => 
			{ tok(Terminals.T_CONCURRENT, strlocation("concurrent")) }
			// CALL_RIGHT_N 1 is here, and 2 to 9 are at actions 314 to 321.
			case 249 => 
			{ itok(Terminals.T_CALL_RIGHT_N,1) }
			case 250 => 
			{ tok(Terminals.T_END_MODULE, strlocation("end module")) }
			case 251 => 
			{ tok(Terminals.T_END_ENRICH, strlocation("end enrich")) }
			case 252 => 
			{ tok(Terminals.T_END_RENAME, strlocation("end rename")) }
			// Actions 253 to 261 give ALL_LEFT_N 1 to 9, each with its location.
			case 253 => 
			{ itok(Terminals.T_ALL_LEFT_N,1) }
			case 254 => 
			{ itok(Terminals.T_ALL_LEFT_N,2) }
			case 255 => 
			{ itok(Terminals.T_ALL_LEFT_N,3) }
			case 256 => 
			{ itok(Terminals.T_ALL_LEFT_N,4) }
			case 257 => 
			{ itok(Terminals.T_ALL_LEFT_N,5) }
			case 258 => 
			{ itok(Terminals.T_ALL_LEFT_N,6) }
			case 259 => 
			{ itok(Terminals.T_ALL_LEFT_N,7) }
			case 260 => 
			{ itok(Terminals.T_ALL_LEFT_N,8) }
			case 261 => 
			{ itok(Terminals.T_ALL_LEFT_N,9) }
			case 262 => 
			{ tok(Terminals.T_ASSERTIONS, strlocation("assertions")) }
			case 263 => 
			{ tok(Terminals.T_BY_MAPPING, strlocation("by mapping")) }
			case 264 => 
			{ tok(Terminals.T_RIGHT_MOVER,location()) }
			case 265 => 
			{ tok(Terminals.T_INVARIANTS, strlocation("invariants")) }
			// Continues IF_RIGHT_N from action 210, with 2 to 9.
			case 266 => 
			{ itok(Terminals.T_IF_RIGHT_N,2) }
			case 267 => 
			{ itok(Terminals.T_IF_RIGHT_N,3) }
			case 268 => 
			{ itok(Terminals.T_IF_RIGHT_N,4) }
			case 269 => 
			{ itok(Terminals.T_IF_RIGHT_N,5) }
			case 270 => 
			{ itok(Terminals.T_IF_RIGHT_N,6) }
			case 271 => 
			{ itok(Terminals.T_IF_RIGHT_N,7) }
			case 272 => 
			{ itok(Terminals.T_IF_RIGHT_N,8) }
			case 273 => 
			{ itok(Terminals.T_IF_RIGHT_N,9) }
			case 274 => 
			{ tok(Terminals.T_FORBIDDEN, strlocation("forbidden")) }
			case 275 => 
			{ tok(Terminals.T_SEQUENTIAL, strlocation("sequential")) }
			// SPLIT_LEFT_N 1 is here, and 2 to 9 are at actions 332 to 339.
			case 276 => 
			{ itok(Terminals.T_SPLIT_LEFT_N,1) }
			case 277 => 
			{ tok(Terminals.T_PROCEDURES, strlocation("procedures")) }
			case 278 => 
			{ tok(Terminals.T_PREDICATES, strlocation("predicates")) }
			case 279 => 
			{ tok(Terminals.T_WITH_FIXED, strlocation("with fixed")) }
			// Continues CALL_LEFT_N from action 219: actions 280 to 287 give 2 to 9.
			case 280 => 
			{ itok(Terminals.T_CALL_LEFT_N,2) }
			case 281 => 
			{ itok(Terminals.T_CALL_LEFT_N,3) }
			case 282 => 
			{ itok(Terminals.T_CALL_LEFT_N,4) }
			case 283 => 
			{ itok(Terminals.T_CALL_LEFT_N,5) }
			case 284 => 
			{ itok(Terminals.T_CALL_LEFT_N,6) }
			case 285 => 
			{ itok(Terminals.T_CALL_LEFT_N,7) }
			case 286 => 
			{ itok(Terminals.T_CALL_LEFT_N,8) }
			case 287 => 
			{ itok(Terminals.T_CALL_LEFT_N,9) }
			case 288 => 
			{ tok(Terminals.T_CUT_FORMULA, strlocation("cut formula")) }
			// CHOOSE_LEFT_N 1 is here, and 2 to 9 are at actions 349 to 356.
			case 289 => 
			{ itok(Terminals.T_CHOOSE_LEFT_N,1) }
			case 290 => 
			{ tok(Terminals.T_END_GENERIC, strlocation("end generic")) }
			// EXPAND_LEFT_N 1 is here, and 2 to 9 are at actions 359 to 366.
			case 291 => 
			{ itok(Terminals.T_EXPAND_LEFT_N,1) }
			case 292 => 
			{ tok(Terminals.T_AND_DISCARD) }
			// ASSIGN_LEFT_N 1 is here, and 2 to 9 are at actions 370 to 377.
			case 293 => 
			{ itok(Terminals.T_ASSIGN_LEFT_N,1) }
			case 294 => 
			{ tok(Terminals.T_APPLY_LEMMA, strlocation("apply lemma")) }
			case 295 => 
			{ tok(Terminals.T_BY_MORPHISM, strlocation("by morphism")) }
			case 296 => 
			{ tok(Terminals.T_RESTRICTION, strlocation("restriction")) }
			case 297 => 
			{ tok(Terminals.T_INLINE_CALLS,location()) }
			case 298 => 
			{ tok(Terminals.T_INSTANTIATE, strlocation("instantiate")) }
			case 299 => 
			{ tok(Terminals.T_FINAL_STATE, strlocation("final state")) }
			case 300 => 
			{ tok(Terminals.T_STRUCTBOUND, strlocation("structbound")) }
			case 301 => 
			{ tok(Terminals.T_SUBMACHINE, strlocation("submachines")) }
			// SPLIT_RIGHT_N 1 is here, and 2 to 9 are at actions 381 to 388.
			case 302 => 
			{ itok(Terminals.T_SPLIT_RIGHT_N,1) }
			// Actions 303 to 311 give PRIO_N_LEFT 1 to 9, and actions 341 to 346 continue with 10
			// to 15; all are boxed Integers without location.
			case 303 => 
			{ tok(Terminals.T_PRIO_N_LEFT,1) }
			case 304 => 
			{ tok(Terminals.T_PRIO_N_LEFT,2) }
			case 305 => 
			{ tok(Terminals.T_PRIO_N_LEFT,3) }
			case 306 => 
			{ tok(Terminals.T_PRIO_N_LEFT,4) }
			case 307 => 
			{ tok(Terminals.T_PRIO_N_LEFT,5) }
			case 308 => 
			{ tok(Terminals.T_PRIO_N_LEFT,6) }
			case 309 => 
			{ tok(Terminals.T_PRIO_N_LEFT,7) }
			case 310 => 
			{ tok(Terminals.T_PRIO_N_LEFT,8) }
			case 311 => 
			{ tok(Terminals.T_PRIO_N_LEFT,9) }
			case 312 => 
			{ tok(Terminals.T_DECOMPOSE, strlocation("decompose")) }
			case 313 => 
			{ tok(Terminals.T_DECLARATIONS, strlocation("declarations")) }
			// Continues CALL_RIGHT_N from action 249: actions 314 to 321 give 2 to 9.
			case 314 => 
			{ itok(Terminals.T_CALL_RIGHT_N,2) }
			case 315 => 
			{ itok(Terminals.T_CALL_RIGHT_N,3) }
			case 316 => 
			{ itok(Terminals.T_CALL_RIGHT_N,4) }
			case 317 => 
			{ itok(Terminals.T_CALL_RIGHT_N,5) }
			case 318 => 
			{ itok(Terminals.T_CALL_RIGHT_N,6) }
			case 319 => 
			{ itok(Terminals.T_CALL_RIGHT_N,7) }
			case 320 => 
			{ itok(Terminals.T_CALL_RIGHT_N,8) }
			case 321 => 
			{ itok(Terminals.T_CALL_RIGHT_N,9) }
			case 322 => 
			{ tok(Terminals.T_CRASH_RESTRICTION, strlocation("crash states")) }
			case 323 => 
			{ tok(Terminals.T_CRASH_NEUTRAL,location()) }
			// CHOOSE_RIGHT_N 1 is here, and 2 to 9 are at actions 390 to 397.
			case 324 => 
			{ itok(Terminals.T_CHOOSE_RIGHT_N,1) }
			case 325 => 
			{ tok(Terminals.T_END_MORPHISM, strlocation("end morphism")) }
			case 326 => 
			{ tok(Terminals.T_EXECUTE_CALL, strlocation("execute call")) }
			// EXISTS_RIGHT_N 1 is here, and 2 to 9 are at actions 399 to 406.
			case 327 => 
			{ itok(Terminals.T_EXISTS_RIGHT_N,1) }
			// EXPAND_RIGHT_N 1 is here, and 2 to 9 follow at actions 407 to 414.
			case 328 => 
			{ itok(Terminals.T_EXPAND_RIGHT_N,1) }
			// ASSIGN_RIGHT_N 1 is here, and 2 to 9 follow at actions 417 to 424.
			case 329 => 
			{ itok(Terminals.T_ASSIGN_RIGHT_N,1) }
			case 330 => 
			{ tok(Terminals.T_USE_CONTRACT, strlocation("use contract")) }
			case 331 => 
			{ tok(Terminals.T_LOCK_FREEDOM, strlocation("lock freedom")) }
			// Continues SPLIT_LEFT_N from action 276 with 2 to 9.
			case 332 => 
			{ itok(Terminals.T_SPLIT_LEFT_N,2) }
			case 333 => 
			{ itok(Terminals.T_SPLIT_LEFT_N,3) }
			case 334 => 
			{ itok(Terminals.T_SPLIT_LEFT_N,4) }
			case 335 => 
			{ itok(Terminals.T_SPLIT_LEFT_N,5) }
			case 336 => 
			{ itok(Terminals.T_SPLIT_LEFT_N,6) }
			case 337 => 
			{ itok(Terminals.T_SPLIT_LEFT_N,7) }
			case 338 => 
			{ itok(Terminals.T_SPLIT_LEFT_N,8) }
			case 339 => 
			{ itok(Terminals.T_SPLIT_LEFT_N,9) }
			case 340 => 
			{ tok(Terminals.T_PRECONDITION, strlocation("precondition")) }
			// Continues PRIO_N_LEFT after action 311; the run stops at 15.
			case 341 => 
			{ tok(Terminals.T_PRIO_N_LEFT,10) }
			case 342 => 
			{ tok(Terminals.T_PRIO_N_LEFT,11) }
			case 343 => 
			{ tok(Terminals.T_PRIO_N_LEFT,12) }
			case 344 => 
			{ tok(Terminals.T_PRIO_N_LEFT,13) }
			case 345 => 
			{ tok(Terminals.T_PRIO_N_LEFT,14) }
			case 346 => 
			{ tok(Terminals.T_PRIO_N_LEFT,15) }
			case 347 => 
			{ tok(Terminals.T_GENERATED_BY, strlocation("generated by")) }
			case 348 => 
			{ tok(Terminals.T_CASE_CONTRACT, strlocation("case contract")) }
			// Continues CHOOSE_LEFT_N from action 289 with 2 to 9.
			case 349 => 
			{ itok(Terminals.T_CHOOSE_LEFT_N,2) }
			case 350 => 
			{ itok(Terminals.T_CHOOSE_LEFT_N,3) }
			case 351 => 
			{ itok(Terminals.T_CHOOSE_LEFT_N,4) }
			case 352 => 
			{ itok(Terminals.T_CHOOSE_LEFT_N,5) }
			case 353 => 
			{ itok(Terminals.T_CHOOSE_LEFT_N,6) }
			case 354 => 
			{ itok(Terminals.T_CHOOSE_LEFT_N,7) }
			case 355 => 
			{ itok(Terminals.T_CHOOSE_LEFT_N,8) }
			case 356 => 
			{ itok(Terminals.T_CHOOSE_LEFT_N,9) }
			case 357 => 
			{ tok(Terminals.T_END_ACTUALIZE, strlocation("actualize")) }
			case 358 => 
			{ tok(Terminals.T_END_SIGNATURE) }
			// Continues EXPAND_LEFT_N from action 291 with 2 to 9.
			case 359 => 
			{ itok(Terminals.T_EXPAND_LEFT_N,2) }
			case 360 => 
			{ itok(Terminals.T_EXPAND_LEFT_N,3) }
			case 361 => 
			{ itok(Terminals.T_EXPAND_LEFT_N,4) }
			case 362 => 
			{ itok(Terminals.T_EXPAND_LEFT_N,5) }
			case 363 => 
			{ itok(Terminals.T_EXPAND_LEFT_N,6) }
			case 364 => 
			{ itok(Terminals.T_EXPAND_LEFT_N,7) }
			case 365 => 
			{ itok(Terminals.T_EXPAND_LEFT_N,8) }
			case 366 => 
			{ itok(Terminals.T_EXPAND_LEFT_N,9) }
			case 367 => 
			{ tok(Terminals.T_NONFUNCTIONAL, strlocation("nonfunctional")) }
			case 368 => 
			{ tok(Terminals.T_ATOMIC_GUARDS, strlocation("atomic guards")) }
			case 369 => 
			{ tok(Terminals.T_ASM_REDUCTION, strlocation("asm reduction")) }
			// Continues ASSIGN_LEFT_N from action 293 with 2 to 9.
			case 370 => 
			{ itok(Terminals.T_ASSIGN_LEFT_N,2) }
			case 371 => 
			{ itok(Terminals.T_ASSIGN_LEFT_N,3) }
			case 372 => 
			{ itok(Terminals.T_ASSIGN_LEFT_N,4) }
			case 373 => 
			{ itok(Terminals.T_ASSIGN_LEFT_N,5) }
			case 374 => 
			{ itok(Terminals.T_ASSIGN_LEFT_N,6) }
			case 375 => 
			{ itok(Terminals.T_ASSIGN_LEFT_N,7) }
			case 376 => 
			{ itok(Terminals.T_ASSIGN_LEFT_N,8) }
			case 377 => 
			{ itok(Terminals.T_ASSIGN_LEFT_N,9) }
			case 378 => 
			{ tok(Terminals.T_APPLYRULE_1, strlocation("apply rule: 1")) }
			case 379 => 
			{ tok(Terminals.T_INITIAL_STATE, strlocation("initial state")) }
			case 380 => 
			{ tok(Terminals.T_SPECIFICATION, strlocation("specification")) }
			// Continues SPLIT_RIGHT_N from action 302 with 2 to 9.
			case 381 => 
			{ itok(Terminals.T_SPLIT_RIGHT_N,2) }
			case 382 => 
			{ itok(Terminals.T_SPLIT_RIGHT_N,3) }
			case 383 => 
			{ itok(Terminals.T_SPLIT_RIGHT_N,4) }
			case 384 => 
			{ itok(Terminals.T_SPLIT_RIGHT_N,5) }
			case 385 => 
			{ itok(Terminals.T_SPLIT_RIGHT_N,6) }
			case 386 => 
			{ itok(Terminals.T_SPLIT_RIGHT_N,7) }
			case 387 => 
			{ itok(Terminals.T_SPLIT_RIGHT_N,8) }
			case 388 => 
			{ itok(Terminals.T_SPLIT_RIGHT_N,9) }
			case 389 => 
			{ tok(Terminals.T_POSTCONDITION, strlocation("postcondition")) }
			// Continues CHOOSE_RIGHT_N from action 324 with 2 to 9.
			case 390 => 
			{ itok(Terminals.T_CHOOSE_RIGHT_N,2) }
			case 391 => 
			{ itok(Terminals.T_CHOOSE_RIGHT_N,3) }
			case 392 => 
			{ itok(Terminals.T_CHOOSE_RIGHT_N,4) }
			case 393 => 
			{ itok(Terminals.T_CHOOSE_RIGHT_N,5) }
			case 394 => 
			{ itok(Terminals.T_CHOOSE_RIGHT_N,6) }
			case 395 => 
			{ itok(Terminals.T_CHOOSE_RIGHT_N,7) }
			case 396 => 
			{ itok(Terminals.T_CHOOSE_RIGHT_N,8) }
			case 397 => 
			{ itok(Terminals.T_CHOOSE_RIGHT_N,9) }
			case 398 => 
			{ tok(Terminals.T_DATAASM_ATOMS_OPTION_BUILD_EXTENDED_ATOMS, strlocation("extended atoms")) }
			// Continues EXISTS_RIGHT_N from action 327 with 2 to 9.
			case 399 => 
			{ itok(Terminals.T_EXISTS_RIGHT_N,2) }
			case 400 => 
			{ itok(Terminals.T_EXISTS_RIGHT_N,3) }
			case 401 => 
			{ itok(Terminals.T_EXISTS_RIGHT_N,4) }
			case 402 => 
			{ itok(Terminals.T_EXISTS_RIGHT_N,5) }
			case 403 => 
			{ itok(Terminals.T_EXISTS_RIGHT_N,6) }
			case 404 => 
			{ itok(Terminals.T_EXISTS_RIGHT_N,7) }
			case 405 => 
			{ itok(Terminals.T_EXISTS_RIGHT_N,8) }
			case 406 => 
			{ itok(Terminals.T_EXISTS_RIGHT_N,9) }
			// Continues EXPAND_RIGHT_N from action 328 with 2 to 9.
			case 407 => 
			{ itok(Terminals.T_EXPAND_RIGHT_N,2) }
			case 408 => 
			{ itok(Terminals.T_EXPAND_RIGHT_N,3) }
			case 409 => 
			{ itok(Terminals.T_EXPAND_RIGHT_N,4) }
			case 410 => 
			{ itok(Terminals.T_EXPAND_RIGHT_N,5) }
			case 411 => 
			{ itok(Terminals.T_EXPAND_RIGHT_N,6) }
			case 412 => 
			{ itok(Terminals.T_EXPAND_RIGHT_N,7) }
			case 413 => 
			{ itok(Terminals.T_EXPAND_RIGHT_N,8) }
			case 414 => 
			{ itok(Terminals.T_EXPAND_RIGHT_N,9) }
			case 415 => 
			{ tok(Terminals.T_ACTION_MAPPING, strlocation("action mapping")) }
			case 416 => 
			{ tok(Terminals.T_ASM_REFINEMENT, strlocation("asm refinement")) }
			// Continues ASSIGN_RIGHT_N from action 329 with 2 to 9.
			case 417 => 
			{ itok(Terminals.T_ASSIGN_RIGHT_N,2) }
			case 418 => 
			{ itok(Terminals.T_ASSIGN_RIGHT_N,3) }
			case 419 => 
			{ itok(Terminals.T_ASSIGN_RIGHT_N,4) }
			case 420 => 
			{ itok(Terminals.T_ASSIGN_RIGHT_N,5) }
			case 421 => 
			{ itok(Terminals.T_ASSIGN_RIGHT_N,6) }
			case 422 => 
			{ itok(Terminals.T_ASSIGN_RIGHT_N,7) }
			case 423 => 
			{ itok(Terminals.T_ASSIGN_RIGHT_N,8) }
			case 424 => 
			{ itok(Terminals.T_ASSIGN_RIGHT_N,9) }
			case 425 => 
			{ tok(Terminals.T_APPLYRULE_11, strlocation("apply rule: 1 1")) }
			case 426 => 
			{ tok(Terminals.T_RELY_CONDITION, strlocation("rely condition")) }
			case 427 => 
			{ tok(Terminals.T_RULE_OPS, strlocation("rule operators")) }
			// LOOPEXIT_LEFT_N 1 is here, and 2 to 9 are at actions 456 to 463.
			case 428 => 
			{ itok(Terminals.T_LOOPEXIT_LEFT_N,1) }
			case 429 => 
			{ tok(Terminals.T_IDLE_PREDICATE, strlocation("idle predicate")) }
			case 430 => 
			{ tok(Terminals.T_INITIALIZATION, strlocation("initialization")) }
			// SUBST_EQUATION_N 1 is here, and 2 to 9 are at actions 466 to 473.
			case 431 => 
			{ itok(Terminals.T_SUBST_EQUATION_N,1) }
			case 432 => 
			{ tok(Terminals.T_SIZE_FUNCTIONS, strlocation("size functions")) }
			case 433 => 
			{ tok(Terminals.T_CONSTRUCTOR_CUT, strlocation("constructor cut")) }
			case 434 => 
			{ tok(Terminals.T_CRASH_PREDICATE, strlocation("crash predicate")) }
			case 435 => 
			{ tok(Terminals.T_END_INSTANTIATE, strlocation("end instantiate")) }
			case 436 => 
			{ tok(Terminals.T_ESTABLISHED_CUT, strlocation("established cut")) }
			case 437 => 
			{ tok(Terminals.T_EXTERNAL_LABELS, strlocation("external labels")) }
			case 438 => 
			{ tok(Terminals.T_APPLY_INDUCTION, strlocation("apply induction")) }
			// LOOPEXIT_RIGHT_N 1 is here, and 2 to 9 are at actions 480 to 487.
			case 439 => 
			{ itok(Terminals.T_LOOPEXIT_RIGHT_N,1) }
			case 440 => 
			{ tok(Terminals.T_INPUT_VARIABLES, strlocation("input variables")) }
			case 441 => 
			{ tok(Terminals.T_STATE_VARIABLES, strlocation("state variables")) }
			case 442 => 
			{ tok(Terminals.T_SPECIAL_ACTIONS, strlocation("special actions")) }
			// PROC_OMEGA_LEFT_N 1 is here, and 2 to 9 are at actions 490 to 497.
			case 443 => 
			{ itok(Terminals.T_PROC_OMEGA_LEFT_N,1) }
			case 444 => 
			{ tok(Terminals.T_WITH_LABELS_FOR, strlocation("with labels for")) }
			case 445 => 
			{ tok(Terminals.T_WITH_INVARIANTS, strlocation("with invariants")) }
			case 446 => 
			{ tok(Terminals.T_DEADLOCK_FREEDOM, strlocation("deadlock freedom")) }
			case 447 => 
			{ tok(Terminals.T_CASE_DISTINCTION, strlocation("case distinction")) }
			case 448 => 
			{ tok(Terminals.T_CRASH_RETRACTABLE,location()) }
			case 449 => 
			{ tok(Terminals.T_ORDER_PREDICATES, strlocation("order predicates")) }
			case 450 => 
			{ tok(Terminals.T_OWNERSHIP_FIELDS, strlocation("ownership fields")) }
			case 451 => 
			{ tok(Terminals.T_NONDETERMINISTIC, strlocation("nondeterministic")) }
			case 452 => 
			{ tok(Terminals.T_AND_USE_CONTRACT, strlocation("and use contract")) }
			case 453 => 
			{ tok(Terminals.T_AUTOMATON_PROOFS, strlocation("automaton proofs")) }
			case 454 => 
			{ tok(Terminals.T_APPLY_ELIM_LEMMA, strlocation("apply elim lemma")) }
			case 455 => 
			{ tok(Terminals.T_APPLYRULE_ONCE, strlocation("apply rule: once")) }
			// Continues LOOPEXIT_LEFT_N from action 428 with 2 to 9.
			case 456 => 
			{ itok(Terminals.T_LOOPEXIT_LEFT_N,2) }
			case 457 => 
			{ itok(Terminals.T_LOOPEXIT_LEFT_N,3) }
			case 458 => 
			{ itok(Terminals.T_LOOPEXIT_LEFT_N,4) }
			case 459 => 
			{ itok(Terminals.T_LOOPEXIT_LEFT_N,5) }
			case 460 => 
			{ itok(Terminals.T_LOOPEXIT_LEFT_N,6) }
			case 461 => 
			{ itok(Terminals.T_LOOPEXIT_LEFT_N,7) }
			case 462 => 
			{ itok(Terminals.T_LOOPEXIT_LEFT_N,8) }
			case 463 => 
			{ itok(Terminals.T_LOOPEXIT_LEFT_N,9) }
			// LOOPUNWIND_LEFT_N 1 is here, and 2 to 9 are at actions 505 to 512.
			case 464 => 
			{ itok(Terminals.T_LOOPUNWIND_LEFT_N,1) }
			case 465 => 
			{ tok(Terminals.T_FINAL_CONCURRENT, strlocation("final concurrent")) }
			// Continues SUBST_EQUATION_N from action 431 with 2 to 9.
			case 466 => 
			{ itok(Terminals.T_SUBST_EQUATION_N,2) }
			case 467 => 
			{ itok(Terminals.T_SUBST_EQUATION_N,3) }
			case 468 => 
			{ itok(Terminals.T_SUBST_EQUATION_N,4) }
			case 469 => 
			{ itok(Terminals.T_SUBST_EQUATION_N,5) }
			case 470 => 
			{ itok(Terminals.T_SUBST_EQUATION_N,6) }
			case 471 => 
			{ itok(Terminals.T_SUBST_EQUATION_N,7) }
			case 472 => 
			{ itok(Terminals.T_SUBST_EQUATION_N,8) }
			case 473 => 
			{ itok(Terminals.T_SUBST_EQUATION_N,9) }
			case 474 => 
			{ tok(Terminals.T_DATAASM_OPTION_SIMPLEGUARANTEE, strlocation("simple guarantee")) }
			// PROC_OMEGA_RIGHT_N 1 is here, and 2 to 9 are at actions 515 to 522.
			case 475 => 
			{ itok(Terminals.T_PROC_OMEGA_RIGHT_N,1) }
			case 476 => 
			{ tok(Terminals.T_CRASH_INTRODUCIBLE,location()) }
			case 477 => 
			{ tok(Terminals.T_END_ASM_REDUCTION, strlocation("end asm reduction")) }
			case 478 => 
			{ tok(Terminals.T_END_SPECIFICATION, strlocation("end specification")) }
			case 479 => 
			{ tok(Terminals.T_ASM_SPECIFICATION) }
			// Continues LOOPEXIT_RIGHT_N from action 439 with 2 to 9.
			case 480 => 
			{ itok(Terminals.T_LOOPEXIT_RIGHT_N,2) }
			case 481 => 
			{ itok(Terminals.T_LOOPEXIT_RIGHT_N,3) }
			case 482 => 
			{ itok(Terminals.T_LOOPEXIT_RIGHT_N,4) }
			case 483 => 
			{ itok(Terminals.T_LOOPEXIT_RIGHT_N,5) }
			case 484 => 
			{ itok(Terminals.T_LOOPEXIT_RIGHT_N,6) }
			case 485 => 
			{ itok(Terminals.T_LOOPEXIT_RIGHT_N,7) }
			case 486 => 
			{ itok(Terminals.T_LOOPEXIT_RIGHT_N,8) }
			case 487 => 
			{ itok(Terminals.T_LOOPEXIT_RIGHT_N,9) }
			// LOOPUNWIND_RIGHT_N 1 is here, and 2 to 9 are at actions 529 to 536.
			case 488 => 
			{ itok(Terminals.T_LOOPUNWIND_RIGHT_N,1) }
			case 489 => 
			{ tok(Terminals.T_PARTIAL_FUNCTIONS, strlocation("partial functions")) }
			// Continues PROC_OMEGA_LEFT_N from action 443 with 2 to 9.
			case 490 => 
			{ itok(Terminals.T_PROC_OMEGA_LEFT_N,2) }
			case 491 => 
			{ itok(Terminals.T_PROC_OMEGA_LEFT_N,3) }
			case 492 => 
			{ itok(Terminals.T_PROC_OMEGA_LEFT_N,4) }
			case 493 => 
			{ itok(Terminals.T_PROC_OMEGA_LEFT_N,5) }
			case 494 => 
			{ itok(Terminals.T_PROC_OMEGA_LEFT_N,6) }
			case 495 => 
			{ itok(Terminals.T_PROC_OMEGA_LEFT_N,7) }
			case 496 => 
			{ itok(Terminals.T_PROC_OMEGA_LEFT_N,8) }
			case 497 => 
			{ itok(Terminals.T_PROC_OMEGA_LEFT_N,9) }
			case 498 => 
			{ tok(Terminals.T_DATA_SPECIFICATION, strlocation("data specification")) }
			case 499 => 
			{ tok(Terminals.T_CONTRACT_CALL_LEFT, strlocation("contract call left")) }
			case 500 => 
			{ tok(Terminals.T_END_ASM_REFINEMENT, strlocation("end asm refinement")) }
			case 501 => 
			{ tok(Terminals.T_DATAASM_OPTION_COMPLETE_STATE, strlocation("complete state")) }
			case 502 => 
			{ tok(Terminals.T_APPLYRULE_ALWAYS, strlocation("apply rule: always")) }
			case 503 => 
			{ tok(Terminals.T_APPLYRULE_UNIQUE, strlocation("apply rule: unique")) }
			case 504 => 
			{ tok(Terminals.T_RULE_SPECIFICATION, strlocation("rule specification")) }
			// Continues LOOPUNWIND_LEFT_N from action 464 with 2 to 9.
			case 505 => 
			{ itok(Terminals.T_LOOPUNWIND_LEFT_N,2) }
			case 506 => 
			{ itok(Terminals.T_LOOPUNWIND_LEFT_N,3) }
			case 507 => 
			{ itok(Terminals.T_LOOPUNWIND_LEFT_N,4) }
			case 508 => 
			{ itok(Terminals.T_LOOPUNWIND_LEFT_N,5) }
			case 509 => 
			{ itok(Terminals.T_LOOPUNWIND_LEFT_N,6) }
			case 510 => 
			{ itok(Terminals.T_LOOPUNWIND_LEFT_N,7) }
			case 511 => 
			{ itok(Terminals.T_LOOPUNWIND_LEFT_N,8) }
			case 512 => 
			{ itok(Terminals.T_LOOPUNWIND_LEFT_N,9) }
			case 513 => 
			{ tok(Terminals.T_FROM_SPECIFICATION, strlocation("from specification")) }
			case 514 => 
			{ tok(Terminals.T_PARTIAL_PREDICATES, strlocation("partial predicates")) }
			// Continues PROC_OMEGA_RIGHT_N from action 475 with 2 to 9.
			case 515 => 
			{ itok(Terminals.T_PROC_OMEGA_RIGHT_N,2) }
			case 516 => 
			{ itok(Terminals.T_PROC_OMEGA_RIGHT_N,3) }
			case 517 => 
			{ itok(Terminals.T_PROC_OMEGA_RIGHT_N,4) }
			case 518 => 
			{ itok(Terminals.T_PROC_OMEGA_RIGHT_N,5) }
			case 519 => 
			{ itok(Terminals.T_PROC_OMEGA_RIGHT_N,6) }
			case 520 => 
			{ itok(Terminals.T_PROC_OMEGA_RIGHT_N,7) }
			case 521 => 
			{ itok(Terminals.T_PROC_OMEGA_RIGHT_N,8) }
			case 522 => 
			{ itok(Terminals.T_PROC_OMEGA_RIGHT_N,9) }
			case 523 => 
			{ tok(Terminals.T_WITHOUT_INVARIANTS, strlocation("without invariants")) }
			case 524 => 
			{ tok(Terminals.T_DATAASM_OPTION_GHOST_STATE_MOVERS, strlocation("ghost state movers")) }
			case 525 => 
			{ tok(Terminals.T_CLASS_SPECIFICATION, strlocation("class specification")) }
			case 526 => 
			{ tok(Terminals.T_OWNERSHIP_HIERARCHY, strlocation("ownership hierarchy")) }
			case 527 => 
			{ tok(Terminals.T_DATAASM_OPTION_ATOMIC_DECLS, strlocation("atomic declarations")) }
			// Action 570 carries the same value text with a different terminal, so only the
			// terminal tells these two apart.
			case 528 => 
			{ tok(Terminals.T_APPLY_NEG_REWRITELEMMA, strlocation("apply rewrite lemma")) }
			// Continues LOOPUNWIND_RIGHT_N from action 488 with 2 to 9.
			case 529 => 
			{ itok(Terminals.T_LOOPUNWIND_RIGHT_N,2) }
			case 530 => 
			{ itok(Terminals.T_LOOPUNWIND_RIGHT_N,3) }
			case 531 => 
			{ itok(Terminals.T_LOOPUNWIND_RIGHT_N,4) }
			case 532 => 
			{ itok(Terminals.T_LOOPUNWIND_RIGHT_N,5) }
			case 533 => 
			{ itok(Terminals.T_LOOPUNWIND_RIGHT_N,6) }
			case 534 => 
			{ itok(Terminals.T_LOOPUNWIND_RIGHT_N,7) }
			case 535 => 
			{ itok(Terminals.T_LOOPUNWIND_RIGHT_N,8) }
			case 536 => 
			{ itok(Terminals.T_LOOPUNWIND_RIGHT_N,9) }
			case 537 => 
			{ tok(Terminals.T_FREELY_GENERATED_BY, strlocation("freely generated by")) }
			case 538 => 
			{ tok(Terminals.T_REDUCE_VARIANT, strlocation("reduce variant")) }
			case 539 => 
			{ tok(Terminals.T_DATAASM_OPTION_RELYGUARINV, strlocation("with RGI predicates")) }
			case 540 => 
			{ tok(Terminals.T_END_AUTOMATON_PROOFS, strlocation("end automaton proofs")) }
			case 541 => 
			{ tok(Terminals.T_ABSTRACTION_RELATION, strlocation("abstraction relation")) }
			case 542 => 
			{ tok(Terminals.T_AUTOMATON_REFINEMENT, strlocation("automaton refinement")) }
			case 543 => 
			{ tok(Terminals.T_INTERNAL_EQUIVALENCE, strlocation("internal equivalence")) }
			case 544 => 
			{ tok(Terminals.T_STRENGTHEN_GUARANTEE, strlocation("strengthen guarantee")) }
			case 545 => 
			{ tok(Terminals.T_STRUCTURAL_INDUCTION, strlocation("structural induction")) }
			case 546 => 
			{ tok(Terminals.T_END_ASM_SPECIFICATION, strlocation("end asm specification")) }
			case 547 => 
			{ tok(Terminals.T_LOCAL_STATE_VARIABLES, strlocation("local state variables")) }
			case 548 => 
			{ tok(Terminals.T_INVARIANT_EXPRESSIONS, strlocation("invariant expressions")) }
			// No value is attached, so only the position and length reach the parser.
			case 549 => 
			{ tok(Terminals.T_PARSER_ABBREVIATIONS) }
			case 550 => 
			{ tok(Terminals.T_WITH_CRASH_NEUTRALITY, strlocation("with crash neutrality")) }
			case 551 => 
			{ tok(Terminals.T_GENERIC_SPECIFICATION, strlocation("generic specification")) }
			case 552 => 
			{ tok(Terminals.T_GHOST_STATE_VARIABLES, strlocation("ghost state variables")) }
			case 553 => 
			{ tok(Terminals.T_DATA_ASM_SPECIFICATION, strlocation("data asm specification")) }
			case 554 => 
			{ tok(Terminals.T_END_DATA_SPECIFICATION, strlocation("end data specification")) }
			case 555 => 
			{ tok(Terminals.T_END_RULE_SPEC, strlocation("end rule specification")) }
			case 556 => 
			{ tok(Terminals.T_SYNC_PREDICATE, strlocation("synchronized predicate")) }
			case 557 => 
			{ tok(Terminals.T_AUTOMATON_SPECIFICATION, strlocation("automaton specification")) }
			case 558 => 
			{ tok(Terminals.T_ASM_OWNERSHIP_HIERARCHY, strlocation("asm ownership hierarchy")) }
			case 559 => 
			{ tok(Terminals.T_STRENGTHEN_PRECONDITION, strlocation("strengthen precondition")) }
			case 560 => 
			{ tok(Terminals.T_END_AUTOMATON_REFINEMENT, strlocation("end automaton refinement")) }
			case 561 => 
			{ tok(Terminals.T_DATAASM_REDUCTION_OPTION_SOPHISTICATED_REDUCTIONS, strlocation("sophisticated reductions")) }
			case 562 => 
			{ tok(Terminals.T_STRENGTHEN_POSTCONDITION, strlocation("strengthen postcondition")) }
			case 563 => 
			{ tok(Terminals.T_END_DATA_ASM_SPECIFICATION, strlocation("end data asm specification")) }
			case 564 => 
			{ tok(Terminals.T_DATAASM_OPTION_GUARANTEED_TERMINATION, strlocation("guaranteed termination")) }
			case 565 => 
			{ tok(Terminals.T_LOCAL_ABSTRACTION_RELATION, strlocation("local abstraction relation")) }
			case 566 => 
			{ tok(Terminals.T_DATAASM_REDUCTION_OPTION_LABEL_DECLARATIONS, strlocation("label reduced declarations")) }
			case 567 => 
			{ tok(Terminals.T_DATAASM_OPTION_STRONG_INVARIANTS, strlocation("generate strong invariants")) }
			case 568 => 
			{ tok(Terminals.T_GENERIC_DATA_SPECIFICATION, strlocation("generic data specification")) }
			case 569 => 
			{ tok(Terminals.T_END_AUTOMATON_SPECIFICATION, strlocation("end automaton specification")) }
			// Shares its value text with action 528; the parser must rely on the terminal id to
			// tell them apart.
			case 570 => 
			{ tok(Terminals.T_APPLY_POS_REWRITELEMMA, strlocation("apply rewrite lemma")) }
			case 571 => 
			{ tok(Terminals.T_DATAASM_REDUCTION_OPTION_KEEP_LABELS, strlocation("keep labels of declarations")) }
			case 572 => 
			{ tok(Terminals.T_END_GENERIC_DATA_SPECIFICATION, strlocation("end generic data specification")) }
			case 573 => 
			{ tok(Terminals.T_REDUCED_DATA_ASM, strlocation("reduced data asm specification")) }
			case 574 => 
			{ tok(Terminals.T_DATAASM_OPTION_GHOST_FREE_DECLS, strlocation("generate ghost-free declarations")) }
			case 575 => 
			{ tok(Terminals.T_END_REDUCED_DATA_ASM, strlocation("end reduced data asm specification")) }
			case 576 => 
			{ tok(Terminals.T_INTRODUCING_SYNC_PREDICATE, strlocation("introducing synchronized predicate")) }
			// Also reached with act -1 when no accepting state was found. Only action numbers from
			// 577 to 1152 are treated as silent; anything else, including -1, raises the no-match
			// error.
			case _ =>
				// actions 577 to 1152 produce no token
				if (act >= 577 && act <= 1152) null
				else zzScanError(ZZ_NO_MATCH)
			}
		}
		// Always non-null here, because the loop only ends once an action has produced a token.
		result
	}

}
