/*
 * Bundles a named specification's instantiated lemma bases and lifts operations over all of them:
 * gathering datasort definitions and constructor rewrites, rebuilding the bundle with mapped
 * bases, and extracting values. The specification name is passed to per-instance mapping and
 * extraction.
 */
package kiv.lemmabase

import kiv.printer.Prettyprint._
import kiv.heuristic.CutFctSpeclemmabase
import kiv.rule.ElimFctSpeclemmabase
import kiv.simplifier.Csimpseq
import kiv.expr._
import kiv.spec.Datasortdef
import kiv.util.KivType
import kiv.util.Primitive

case class Speclemmabase(speclbname: String, speclbbases: List[Instlemmabase]) extends KivType with SpeclemmabaseFctSpeclemmabase with ElimFctSpeclemmabase with CutFctSpeclemmabase {
  import InstlemmabaseList._
  /**
   * An instance without a datasort bag contributes nothing.
   */
  def all_datasortdefs_speclemmabase: List[Datasortdef] = Primitive.detunionmap((ilb: Instlemmabase) => ilb.instlbdatasortdefsbag.getOrElse[List[Datasortdef]](Nil), speclbbases)
    
  def constr_rewrites(constrs: List[Op]): List[((Expr, Expr), Csimpseq)] =
    for (x <- speclbbases; z <- x.instlbbase.constr_rewrites(constrs)) yield z 
  
  /**
   * A single instance with an empty name prints as "Speclemmabases(s)"; instances named a and b
   * print as "Speclemmabases(s[a,b])".
   */
  override def toString: String = "Speclemmabases(" + speclbname +
    (if (speclbbases.length == 1 && speclbbases.head.instlbname == "") ")"
     else lformat("[~{~A~^,~}])", speclbbases.map(_.instlbname)))
  override def prep(container: Any, pos: Int, pe: kiv.printer.Prepenv): kiv.printer.Prepobj = pe.prep_rawstring(toString)
   
  def  mapBases(f: (Lemmabase, String, String) => Lemmabase): Speclemmabase = Speclemmabase(speclbname, speclbbases.map(_.applyBase(f, speclbname)))
  def  mapIBases(f: Instlemmabase => Instlemmabase): Speclemmabase = Speclemmabase(speclbname, speclbbases map f)

  def  extract[A](f: (Lemmainfo0, String, String) =>  A): List[A] = speclbbases.extract(f, speclbname)
}
