/*
 * Models a development unit as either a specification (Devspec) or a module (Devmod), both
 * immutable case classes behind one sealed base. The base gives every kind-specific accessor a
 * default that throws a Typeerror naming the concrete class. Each subclass overrides only its own
 * accessors from constructor fields. Callers therefore check devspecp or devmodp before reading
 * those accessors.
 */
package kiv.project
import kiv.util._
import kiv.spec._
import kiv.module.Module
import kiv.prog._
import kiv.proof._
import kiv.printer.{Prepenv, Prepobj}

sealed abstract class Devunit extends KivType with SelectDevunit with StatisticDevunit with ReloadUnitDevunit {
  /**
   * Both kind flags default to false, and each subclass turns on only its own flag.
   */
  def devspecp = false
  def devmodp = false

  def libp: Boolean
  def libname: String
  def unitname: Unitname
  def unitstatus: UnitStatus
  def setLibandname(x: String): Devunit
  def setNonLib: Devunit
  def specdecls: List[Anydeclaration]

  /**
   * On a Devmod, specname is not overridden, so it throws Typeerror with the message
   * "Devmod.specname undefined".
   */
  def specname: String = throw Typeerror(List(simpleClassName + ".specname undefined"))
  def specpath: String = throw Typeerror(List(simpleClassName + ".specpath undefined"))
  def specusing: List[String] = throw Typeerror(List(simpleClassName + ".specusing undefined"))
  def specstatus: UnitStatus = throw Typeerror(List(simpleClassName + ".specstatus undefined"))
  def specspec: Option[Spec] = throw Typeerror(List(simpleClassName + ".specspec undefined"))

  /**
   * Only Devmod overrides the module accessors, so calling any of them on a Devspec raises a
   * Typeerror.
   */
  def modname: String = throw Typeerror(List(simpleClassName + ".modname undefined"))
  def modpath: String = throw Typeerror(List(simpleClassName + ".modpath undefined"))
  def modexport: String = throw Typeerror(List(simpleClassName + ".modexport undefined"))
  def modimport: String = throw Typeerror(List(simpleClassName + ".modimport undefined"))
  def modstatus: UnitStatus = throw Typeerror(List(simpleClassName + ".modstatus undefined"))
  def modmodule: Option[Module] = throw Typeerror(List(simpleClassName + ".modmodule undefined"))
  def moduniforms: List[Procdecl] = throw Typeerror(List(simpleClassName + ".moduniforms undefined"))
  def moduniseqs: List[Seq] = throw Typeerror(List(simpleClassName + ".moduniseqs undefined"))
}

case class Devspec(override val specname: String, override val specpath: String, override val specusing: List[String], override val libp: Boolean, override val libname: String,
		   private val lispimplfilename : String, override val specstatus: UnitStatus, override val specspec: Option[Spec]) extends Devunit with SpecsDevspec {
  override def devspecp = true
  override def unitname = Specname(specname)
  override def unitstatus = specstatus
  /**
   * Returns an updated copy and leaves the receiver unchanged; setNonLib clears libp but keeps the
   * old libname.
   */
  def setLibandname(x: String) = copy(libp=true, libname=x)
  def setNonLib = copy(libp=false)
  override def prep(container : Any, pos : Int, pe: Prepenv) : Prepobj = pe.prep_devspec(container, pos,this)
  /**
   * Needs a loaded spec: when specspec is None, get throws NoSuchElementException.
   */
  def specdecls = specspec.get.specdecls
  override def toString = "Devspec(" + specname + ")"
  /**
   * Always throws, for any argument.
   */
  def setModname(x: String): Devmod = throw Typeerror(List("Devspec.setModname undefined"))
}

case class Devmod(override val modname: String, override val modpath: String, override val modexport: String, override val modimport: String, override val libp: Boolean, override val libname: String,
		  override val modstatus: UnitStatus, override val modmodule: Option[Module], override val moduniforms: List[Procdecl],
		  override val moduniseqs: List[Seq]) extends Devunit {
  override def devmodp = true
  override def unitname = Modulename(modname)
  override def unitstatus = modstatus
  def setLibandname(x: String) = copy(libp=true, libname=x)
  def setNonLib = copy(libp=false)
  /**
   * Reads the declarations of the module's implementation spec, so modmodule must be Some.
   */
  def specdecls = modmodule.get.implemspec.specdecls
  override def toString = "Devmod(" + modname + ")"

}
