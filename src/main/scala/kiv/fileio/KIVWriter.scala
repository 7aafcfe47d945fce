/*
 * Builds the output in memory and writes it to the file only in flush, which also closes the
 * stream, so flush must come last. Mirrors KIVReader: atoms get a one-letter prefix and end at
 * Save.sepchar, and ints are four big-endian bytes.
 */
package kiv.fileio

import java.io._
import kiv.util._
//KIV like parsing and persistence of objects in a non-functional context.
import scala.collection.mutable.ArrayBuffer

class KIVWriter(filename : String) {
  val stream = new FileOutputStream(filename)
  val buf = new ArrayBuffer[Byte]
  def pos = buf.length
  /**
   * Chars of a String arrive here as Ints, so any char above 255 fails.
   */
  def write(i : Int): Unit = {if(i >= 256) throw Fileerror(List("Invalid with character in write",i.toString));
                         buf += i.asInstanceOf[Byte]}
  def flush = {stream.write(buf.toArray); stream.close}
  def writeInt(i : Int) = {
    write((i >> 24) & 0xff);
    write((i >> 16) & 0xff);
    write((i >> 8)  & 0xff);
    write(i & 0xff);
  }
  def write(str : String) : Unit = for(c <- str) write(c)
  def writeLine(line : String) = {write(line); write(10)} //newline
  def formatInt(i : Int) = writeLine(i.toString)
  def formatAt(at: At) =
    { val s = at match 
      {case IntAt(i)    => "I" + i.toString
       case LongAt(i)    => "L" + i.toString
       case BigIntAt(i) => "J" + i.toString
       case BoolAt(b)   => if(b) "BT" else "BF"
       // A separator inside the text would end KIVReader.parseString early, so it is rejected.
       case SymbolAt(sym) => if(sym.name.contains(Save.sepchar)) throw Fileerror(List("Illegal zero char in symbol " + sym))
                             else "Y" + kiv.util.KivFont.convertToAscii(sym.name)
       case StringAt(str) => if(str.contains(Save.sepchar)) throw Fileerror(List("Illegal zero char in string " + str))
                             else "S" + kiv.util.KivFont.convertToAscii(str)
       case ClassNameAt(str) =>  "C" + str
       case ObjectAt(str) =>     "O" + str
       case ArrayAt(len) => "A" + len.toString
       case NilAt        => "N"
     }
      write(s)
     }
  def formatAtList(ats: List[At]) = 
    {for(at <- ats) {formatAt(at); write(Save.sepchar)}
     write(10)} //newline
  
  /* Write padding characters. */
  def padX: Unit = {
    val n = pos % 4
    // Pads with 'x' up to a multiple of 4: a length of 5 adds three, and KIVReader.skipX drops
    // them.
    if (n == 1) write("xxx")
    else if (n==2) write("xx")
    else if (n==3) write("x")
  }
  
  /**
   * Only the first NOcnt entries are written.
   */
  def writeArray(a : Array[Int], NOcnt : Int) = {
    for(i <- 0 until NOcnt) writeInt(a(i))
  }
}
