/*
 * Loads the whole file into memory and decodes it through a one-byte lookahead: next returns the
 * byte held in peek and loads the following one, so peek must be primed with a call to next before
 * parsing starts. Atoms are a type byte followed by text up to Save.sepchar, lines end at byte 10,
 * and ints are four big-endian bytes.
 */
package kiv.fileio

import java.io._
import kiv.util._
//KIV like parsing and persistence of objects in a non-functional context.

class KIVReader(filename : String) {
  val file = new File(filename)
  val len = file.length.toInt
  if(len==0) throw Fileerror(List(filename,"Empty file"))
  val stream = new FileInputStream(file)
  var pos = 0
  val buf = new Array[Byte](len)
  //Warning: read is only guaranteed to read a single byte
  if(stream.read(buf) != buf.length) throw Fileerror(List("Short read"))
  stream.close
  var peek = -1
  def next = { val c = peek
               // Bytes are signed, so adding 256 keeps peek in 0 to 255, while -1 marks the end of
               // the buffer.
               if (pos < buf.length) {peek=buf(pos); if(peek < 0) peek = peek + 256; pos = pos+1}
               else peek = -1
               c
	     }
  /* Skip padding characters. */
  def skipX: Unit = {
    // pos is one past the byte in peek, so this moves peek to a multiple of 4: pos 6 gives three
    // calls, which leave peek at offset 8.
    val n = pos % 4
    if (n==0) next
    else if (n==2) {next;next;next}
    else if (n==3) {next; next}
  }
  def nextChar : Char = kiv.util.KivFont.convertToUnicode(next)
  def nextByte = next.asInstanceOf[Byte]
  /**
   * Masking with 0xff stops sign-extended bytes from spilling into the higher bits.
   */
  def unpackInt(b3 : Byte, b2 : Byte, b1 : Byte, b0 : Byte): Int =
	 ((b3 & 0xff) << 24) |
	 ((b2 & 0xff) << 16) |
  	 ((b1 & 0xff) << 8) |
	 (b0 & 0xff);
  def readInt: Int = {
    val b3 = nextByte
    val b2 = nextByte
    val b1 = nextByte
    val b0 = nextByte
    unpackInt(b3,b2,b1,b0)
  }
  def readLine: String = {val buf = new StringBuilder
			  while(peek!=10) buf.append(nextChar)
			  next
			  buf.toString
			}
  def parseLineInt: Int = {
    val line = readLine
    try {
      Integer.parseInt(line)
    } catch {
      case nfe: NumberFormatException => throw Fileerror(List(filename,"invalid numeric constant",line))
    }
  }
  def parseLineString: String = {val buf = new StringBuilder
			  while(peek!=10) buf.append(nextChar)
			  next
			  buf.toString
			}
  def parseString: String = {val buf = new StringBuilder
			  // Stops at the separator without consuming it, and callers such as readAtArray skip
			  // it.
			  while(peek!=Save.sepchar) buf.append(nextChar)
			  buf.toString
			}
  def parseInt : BigInt =
    {
    val str = parseString
    try {BigInt(str)}
    catch
      {case e : Throwable => throw Fileerror(List(filename,"parsed invalid invalid integer " + str))}
    }
  def parseBoolean : Boolean =
    {
    val str = parseString
    if(str == "T") true
    else if(str == "F") false
    else throw Fileerror(List(filename,"parsed invalid invalid boolean " + str))}
  def readAt : At = {
    val ty = peek
    // Consumes the type byte, which matches the one-letter prefix that KIVWriter.formatAt writes.
    next
    ty match {
      case 73 => IntAt(parseInt.toInt)
      case 76 => LongAt(parseInt.toLong)
      case 74 => BigIntAt(parseInt)
      case 66 => BoolAt(parseBoolean)
      case 89 => SymbolAt(Symbol(parseString))
      case 83 => StringAt(parseString)
      case 67 => ClassNameAt(parseString)
      case 79 => ObjectAt(parseString)
      case 65 => ArrayAt(parseInt.toInt)
      case 78 => NilAt
	  case s => throw Fileerror(List("Cannot parse illegal atom starting with " + s + "/" + s.toChar))
    }
  }
  def readAtArray(len : Int) : Array[At] =
  {
    val a = new Array[At](len)
    // next skips the separator that follows each atom.
    for (i <- 0 until len) {a(i) = readAt; next}
    a
  }

  def readNOArray(len : Int) : Array[Int] =
    {
      val a = new Array[Int](len)
      for (i <- 0 until a.length)
	a(i) = readInt
      a
    }
}
