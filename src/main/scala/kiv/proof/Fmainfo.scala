/*
 * Per-formula record of an Fmaidentifier, a dontconsider flag, a list of Callinfos and an antfma
 * flag; every setter, flip and inc_fmainfoid return a modified copy rather than mutating.
 */
package kiv.proof 

import kiv.util._
import kiv.proofreuse._
import kiv.printer.{Prepobj, Prepenv, Prettyprint}

object Fmainfo {
    private val _default_fmainfo = Fmainfo0(Fmaidentifier.null_fmaid, false, List(), false)
    /**
     * Starts from one shared default with the null identifier, dontconsider false and no
     * callinfos, and copies it only to set antfma.
     */
    def default_fmainfo(antfma : Boolean) = _default_fmainfo.copy(antfma = antfma)
}

case class Fmainfo0(fmaid : Fmaidentifier,
                    dontconsider : Boolean,
                    callinfos : List[Callinfo],
                    antfma : Boolean)
        extends KivType {
import Prettyprint._
    def setFmaid(x : Fmaidentifier) = copy(fmaid = x)
    def setDontconsider(x : Boolean) = copy(dontconsider = x)
    def setCallinfos(x : List[Callinfo]) = copy(callinfos = x)
    def flip = copy(antfma = !antfma)
    override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_fmainfo(container, pos, this)

    // Hands the shift by no to Fmaidentifier.inc_fmaid and keeps every other field unchanged.
    def inc_fmainfoid(no : Int) = copy(fmaid = fmaid.inc_fmaid(no))
    
    def print_finfo = lformat("~\nidentifier:      ~A\n" +
                                  "~26Tdo no consider?  ~A\n" +
                                  "~26Tcallinfos:       ~A\n", fmaid, dontconsider, callinfos)
}
