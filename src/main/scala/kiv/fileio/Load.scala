package kiv.fileio

import java.lang.reflect.Constructor

import kiv.expr.{TyAp, TyCo, TyOv, Type}
import kiv.prog.Proc
import kiv.signature.{Currentsig, DefNewSig, GlobalSig, MVentry, Sigentry}
import kiv.util.{Fileerror, Signatureerror}

import scala.collection.mutable

//Parsing and persistence of objects in a non-functional context.

/**
 * Reads the files Save writes (see there for the format) and rebuilds the saved object.
 *
 * A record with head ClassNameAt(c) is rebuilt
 *  - with the converter in convtable for c (field count and function from the fields to the
 *    object); converters are taken from the method convertLoad() of the companion object of c
 *    if it has one (this is how objects of old formats are converted, e.g. Labeled2),
 *  - otherwise with the constructor in constrtable for c (the constructor of class c taking the
 *    fields),
 *  - otherwise, for a class that is not a case class, by setting its instance fields.
 * Types and entries of the signature (operations, variables, sorts, procedures) are replaced by
 * the equal ones already known (Type.mktyap etc., GlobalSig.add_cached_entry), so equal ones are
 * identical.
 */
object Load {

  /** The converters, by class name: number of fields and function building the object. */
  val convtable: mutable.HashMap[String, (Int, Array[AnyRef] => AnyRef)] = new mutable.HashMap()
  /** The constructors, by class name. */
  val constrtable: mutable.HashMap[String, Constructor[_]] = new mutable.HashMap()
  /** Class names that have no converter (looked up once). */
  private val noconverter: mutable.HashSet[String] = new mutable.HashSet()

  /** Set while files are converted (the converters of convtable were installed for this). */
  @volatile var convertpop: Boolean = false
  /** The procedure of the declaration being loaded, used by converters that need one. */
  @volatile var procOfProcdecl: Proc = null

  /** Gives a type parameter a default: load_obj(...) without a type gives Any, not Nothing. */
  trait DefaultsTo[A, B]
  object DefaultsTo extends LowPriorityDefaultsTo {
    implicit def default[B]: DefaultsTo[B, B] = null
  }
  trait LowPriorityDefaultsTo {
    implicit def overrideDefault[A, B]: DefaultsTo[A, B] = null
  }

  /** The converter of the companion object of the class, if it has a method convertLoad(). */
  def companion_converter(classname: String): Option[(Int, Array[AnyRef] => AnyRef)] =
    if (noconverter.contains(classname)) None
    else {
      val res = try {
        val obj = Class.forName(classname + "$").getField("MODULE$").get(null)
        val m = obj.getClass.getMethod("convertLoad")
        val (n, f) = m.invoke(obj).asInstanceOf[(Int, Array[Any] => Any)]
        Some((n, (a: Array[AnyRef]) => f(a.asInstanceOf[Array[Any]]).asInstanceOf[AnyRef]))
      } catch {
        case _: ClassNotFoundException | _: NoSuchFieldException | _: NoSuchMethodException => None
      }
      if (res.isEmpty) noconverter += classname else convtable.put(classname, res.get)
      res
    }

  /** The constructor of the class with n parameters. */
  def constructor_of(classname: String, n: Int): Option[Constructor[_]] =
    constrtable.get(classname) match {
      case Some(c) if c.getParameterCount == n => Some(c)
      case Some(_) => None
      case None =>
        val cl = try { Class.forName(classname) } catch { case x: ClassNotFoundException => throw Fileerror(List("Unknown class " + classname), x) }
        val cs = cl.getConstructors.filter(_.getParameterCount == n)
        if (cs.isEmpty) None
        else { constrtable.put(classname, cs.head); Some(cs.head) }
    }

  private def module_of(classname: String): AnyRef =
    if (classname == "null") null
    else try { Class.forName(classname).getField("MODULE$").get(null) }
    catch { case x: Exception => throw Fileerror(List("Unknown object " + classname), x) }

  /** An instance of a class that is not a case class, with its instance fields set. */
  private def instance_with_fields(classname: String, fields: Array[AnyRef]): AnyRef = {
    val cl = Class.forName(classname)
    val flds = Save.instance_fields(cl)
    if (flds.length != fields.length)
      throw Fileerror(List("Cannot load object of class " + classname, "it has " + flds.length + " fields, the file " + fields.length))
    val rf = sun.reflect.ReflectionFactory.getReflectionFactory
    val cons = rf.newConstructorForSerialization(cl, classOf[Object].getDeclaredConstructor())
    val obj = cons.newInstance()
    for ((f, v) <- flds.zip(fields)) { f.setAccessible(true); f.set(obj, v) }
    obj
  }

  /** Builds the object of a record with head ClassNameAt(classname). */
  def build(classname: String, fields: Array[AnyRef]): AnyRef =
    if (classname == "char") Character.valueOf(fields(0).asInstanceOf[Int].toChar)
    else {
      val conv = convtable.get(classname).orElse(if (constrtable.contains(classname)) None else companion_converter(classname))
      conv match {
        case Some((n, f)) =>
          if (n != fields.length)
            throw Fileerror(List("Cannot load object of class " + classname, "expected " + n + " fields, the file has " + fields.length))
          f(fields)
        case None =>
          constructor_of(classname, fields.length) match {
            case Some(c) => c.newInstance(fields: _*).asInstanceOf[AnyRef]
            case None => instance_with_fields(classname, fields)
          }
      }
    }

  /** Loads the object saved in the file (whose name is not expanded here). */
  def load(csig: Option[Currentsig], filename: String): Any = {
    val r = new KIVReader(filename)
    r.next
    val version = r.parseLineInt
    if (version < Save.minimal_version || version > Save.current_version)
      throw Fileerror(List(filename, "File has version " + version + ", but versions " + Save.minimal_version +
        " to " + Save.current_version + " can be read"))
    val count = r.parseLineInt
    val objects = new Array[AnyRef](count)
    val entries = new mutable.LinkedHashSet[Any]()
    for (i <- 0 until count) {
      val natoms = r.parseLineInt
      val nfields = r.parseLineInt
      val atoms = r.readAtArray(natoms)
      r.next
      r.skipX
      val fieldnos = r.readNOArray(nfields)
      var atompos = 1
      val fields = new Array[AnyRef](nfields)
      for (j <- 0 until nfields) {
        fields(j) =
          if (fieldnos(j) < 0) {
            val at = atoms(atompos)
            atompos += 1
            at.content.asInstanceOf[AnyRef]
          } else if (fieldnos(j) < i) objects(fieldnos(j))
          else throw Fileerror(List(filename, "Illegal reference to object " + fieldnos(j) + " in object " + i))
      }
      val obj: AnyRef = atoms(0) match {
        case ArrayAt(_) => fields.toList
        case ObjectAt(name) => module_of(name)
        case ClassNameAt(name) if name == Save.atomrecordname => fields(0)
        case ClassNameAt(name) => build(name, fields)
        case at => throw Fileerror(List(filename, "Illegal head of object " + i + ": " + at))
      }
      objects(i) = obj match {
        // types are shared (see kiv.expr.Type), so that they can be compared with eq
        case ty: TyAp => Type.mktyap(ty.tyco, ty.typeargs)
        case tv: TyOv => Type.mktyov(tv.tyovsym)
        case tc: TyCo =>
          val tc1 = Type.mkrawtyco(tc.tycosym, tc.tycoarity)
          entries += tc1
          tc1
        case e: Sigentry =>
          val e1 = GlobalSig.add_cached_entry(e)
          if (!e1.isInstanceOf[MVentry]) entries += e1
          e1
        case _ => obj
      }
    }
    val root = r.parseLineInt
    if (root < 0 || root >= count) throw Fileerror(List(filename, "Illegal object number " + root))
    csig match {
      case Some(c) =>
        val errs = entries.toList.flatMap(e => DefNewSig.entry_clashes(e, c))
        if (errs.nonEmpty) throw new Signatureerror(errs.distinct)
      case None => ()
    }
    objects(root)
  }
}
