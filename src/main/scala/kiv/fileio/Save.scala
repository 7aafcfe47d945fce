package kiv.fileio

import java.lang.reflect.Modifier
import java.util.IdentityHashMap

import kiv.util.{Fileerror, KivType}

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

//Parsing and persistence of objects in a non-functional context.

/**
 * Writes objects into files that Load reads back.
 *
 * A file starts with a line holding the version of the format and a line holding the number of
 * records. Every object that is not an atom becomes a record; a record is written after the
 * records of its fields, so the objects can be rebuilt in the order of the file. An object that
 * occurs several times (the same object, eq) is written once and its record referred to by
 * number, so loading keeps the sharing. A record consists of
 *  - a line with the number of its atoms and a line with the number of its fields,
 *  - the atoms (KIVWriter.formatAtList): first the head, then the fields that are atoms,
 *  - padding to a multiple of four bytes and one int per field: -1 for the next atom of the
 *    record, otherwise the number of the record of the field.
 * The head is ClassNameAt(class) for an instance (its fields are those of its constructor for a
 * case class, otherwise its instance fields), ObjectAt(class) for a singleton object and null,
 * ArrayAt(n) for a list with n elements. Arrays, maps and sets are written as SavedArray,
 * SavedMap, SavedHashMap, SavedSet and SavedHashSet. Atoms are numbers, booleans, symbols,
 * strings and the empty list. After the records a line gives the number of the record of the
 * saved object.
 */
object Save {
  /** The separator written after each atom; atoms must not contain it. */
  val sepchar: Char = 0

  /** The version written into new files. */
  @volatile var current_version: Int = 26
  /** The oldest version Load accepts. */
  @volatile var minimal_version: Int = 25

  /** The head of the record that holds an object that is an atom (when it is saved alone). */
  val atomrecordname: String = "="

  private class Record(val atoms: List[At], val fieldnos: Array[Int])

  /** The atom of x if x is an atom. */
  def atom_of(x: Any): Option[At] = x match {
    case i: Int => Some(IntAt(i))
    case l: Long => Some(LongAt(l))
    case b: BigInt => Some(BigIntAt(b))
    case b: Boolean => Some(BoolAt(b))
    case s: Symbol => Some(SymbolAt(s))
    case s: String => Some(StringAt(s))
    case Nil => Some(NilAt)
    case _ => None
  }

  /** The class of a singleton object (its name ends in $ and it has a MODULE$ field). */
  def is_module(x: AnyRef): Boolean = {
    val cl = x.getClass
    cl.getName.endsWith("$") && (try { Modifier.isStatic(cl.getField("MODULE$").getModifiers) } catch { case _: NoSuchFieldException => false })
  }

  /** The instance fields of the class and its superclasses (as written for non case classes). */
  def instance_fields(cl: Class[_]): List[java.lang.reflect.Field] =
    if (cl == null || cl == classOf[Object]) Nil
    else instance_fields(cl.getSuperclass) ::: cl.getDeclaredFields.toList.filter(f =>
      !Modifier.isStatic(f.getModifiers) && !Modifier.isTransient(f.getModifiers))

  /** How a value that is not an atom is written: the head of its record and its fields. */
  def head_and_fields(x: AnyRef): (At, List[Any]) = x match {
    case l: List[_] => (ArrayAt(l.length), l)
    case a: Array[_] => head_and_fields(SavedArray(a.toList))
    case m: mutable.HashMap[_, _] => head_and_fields(SavedHashMap(m.toList))
    case s: mutable.HashSet[_] => head_and_fields(SavedHashSet(s.toList))
    case m: scala.collection.immutable.Map[_, _] => head_and_fields(SavedMap(m.toList))
    case s: scala.collection.immutable.Set[_] => head_and_fields(SavedSet(s.toList))
    case c: java.lang.Character => (ClassNameAt("char"), List(c.charValue.toInt))
    case _ if is_module(x) => (ObjectAt(x.getClass.getName), Nil)
    case p: Product if p.getClass.getConstructors.exists(_.getParameterCount == p.productArity) =>
      (ClassNameAt(p.getClass.getName), p.productIterator.toList)
    case _: KivType | _: Product =>
      val fields = instance_fields(x.getClass)
      (ClassNameAt(x.getClass.getName), fields.map { f => f.setAccessible(true); f.get(x) })
    case _ => throw Fileerror(List("Cannot save object of class " + x.getClass.getName, x.toString))
  }

  /**
   * Saves the object into the file (whose name is expanded); an existing file is overwritten
   * only with overwritep.
   */
  def apply(obj: Any, filename: String, overwritep: Boolean): Unit = {
    val name = file.expand_filename(filename)
    if (!overwritep && file.file_existsp(name)) throw Fileerror(List(filename, "File exists already"))
    save(obj, name)
  }

  /** Saves the object into the file (whose name is not expanded here). */
  def save(obj: Any, filename: String): Unit = {
    val numbers = new IdentityHashMap[AnyRef, Integer]()
    val inprogress = new IdentityHashMap[AnyRef, AnyRef]()
    val records = new ArrayBuffer[Record]()

    def newrecord(atoms: List[At], fieldnos: Array[Int]): Int = {
      records += new Record(atoms, fieldnos)
      records.length - 1
    }

    /* returns the number of the record of x */
    def record_of(x: AnyRef): Int = {
      val old = numbers.get(x)
      if (old != null) old.intValue
      else if (x == null) {
        val no = newrecord(List(ObjectAt("null")), Array())
        numbers.put(x, no); no
      } else {
        if (inprogress.containsKey(x)) throw Fileerror(List("Cannot save cyclic object of class " + x.getClass.getName))
        inprogress.put(x, x)
        val (head, fields) = head_and_fields(x)
        val atoms = new ArrayBuffer[At]()
        atoms += head
        val fieldnos = new Array[Int](fields.length)
        var i = 0
        for (f <- fields) {
          atom_of(f) match {
            case Some(at) => atoms += at; fieldnos(i) = -1
            case None => fieldnos(i) = record_of(f.asInstanceOf[AnyRef])
          }
          i += 1
        }
        inprogress.remove(x)
        val no = newrecord(atoms.toList, fieldnos)
        numbers.put(x, no)
        no
      }
    }

    val root = atom_of(obj) match {
      case Some(at) => newrecord(List(ClassNameAt(atomrecordname), at), Array(-1))
      case None => record_of(obj.asInstanceOf[AnyRef])
    }

    val w = new KIVWriter(filename)
    w.formatInt(current_version)
    w.formatInt(records.length)
    for (r <- records) {
      w.formatInt(r.atoms.length)
      w.formatInt(r.fieldnos.length)
      w.formatAtList(r.atoms)
      w.padX
      w.writeArray(r.fieldnos, r.fieldnos.length)
    }
    w.formatInt(root)
    w.flush
  }
}
