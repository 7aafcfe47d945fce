/*
 * Turns parsed constructor definitions of a data sort into typed constructor definitions and into
 * signature entries. A PreConstructorDef holds the parsed constructor (a symbol, number or
 * string), its selectors, a priority, a comment and an optional constructor predicate.
 * preconstructordeftoconstructordef types these against the sort's type and picks a DataspecFct
 * builder. The topdefs methods turn symbol constructors and predicates into signature entries and
 * gather them over every constructor of a sort.
 */
package kiv.parser

import kiv.expr.Type
import kiv.expr.ExprConstrs._
import kiv.printer.Prettyprint
import kiv.signature.{GlobalSig, SigdefConstrs}
import kiv.spec.{Constructordef, DataspecFct}
import kiv.util.Primitive._
import kiv.util.Typeerror

case class PreConstructorDef(constructorsym: AnySymAndLocation,
                             preselectorlist:List[PreSelector],
                             prioint: Int, constructorcomment: StringAndLocation,
                             constructorprd: Option[(SymbolAndLocation, Int, StringAndLocation)]){
    def pretypes = preselectorlist map {_.pretype}
    /**
     * Collects the constructor comment, each selector comment and the predicate comment if
     * present, then drops those at ZeroLocation; a constructor with two selectors and a predicate
     * yields at most four entries.
     */
    def kivComments = {
        val comLocs = constructorcomment :: preselectorlist.map(_.selectorcomment) ::: constructorprd.map(_._3).toList
        comLocs filterNot(_.loc == ZeroLocation)
    }
}

trait PreconstructordefParserActions { this: Parse =>
  
    def preconstructordeftoconstructordef(pcd:PreConstructorDef, so: Type): Constructordef = {
        val sels = pcd.preselectorlist map ((x: PreSelector) => preselectortoselector(x,so))
        // With no selectors the constructor is a constant of sort so; with selectors of types nat
        // and list it becomes a function taking nat and list to so.
        val constrtype : Type = if(sels.isEmpty) so
                                else Type.mkfuntype(sels.map(_.selectorfct.targettype), so)
    
        val constr = pcd.constructorsym match {
            case sl:SymbolAndLocation =>{val constructorsym = sl.sym
                                        makeparsedop(constructorsym, constrtype)}        
            case sl:IntAndLocation =>   {val constructorint = sl.int
                                        // The sort is compared by reference. Numbers are accepted
                                        // only for the nat type; int and every other sort raise a
                                        // Typeerror.
                                        if (so eq GlobalSig.nat_type)
                                            mknumint(constructorint, so)
                                        else if (so eq GlobalSig.int_type)
                                            throw Typeerror(List(Prettyprint.lformat(
                                              "Number ~A cannot be a constructor for integers (not a free datatype)", constructorint)))                                                         
                                        else throw Typeerror(List(Prettyprint.lformat("Number ~A cannot be of sort ~A", constructorint, so)))}
            case sl:StringAndLocation =>
                          // only the empty string can be a string constructor
                          {val constructorstring = sl.str
                                        // A string is accepted only when the sort is the string
                                        // type and the string is empty; any other combination
                                        // raises a Typeerror.
                                        if (!so.eq(GlobalSig.string_type) || constructorstring != "")
                                            throw Typeerror(List(Prettyprint.lformat("String ~A cannot be of type ~A", constructorstring, so)))                           
                                        else mknumstring(constructorstring, so)}
        }

        // There are four builders, chosen by whether there are selectors (mkc… versus mk…) and
        // whether a predicate was given (…prddef). The constructor comment is always passed on.
        pcd.constructorprd match {
            case None => if(sels.isEmpty) DataspecFct.mkcconstrdef(constr, pcd.constructorcomment.str)
                         else DataspecFct.mkconstrdef(constr,sels, pcd.constructorcomment.str)
            case Some((constrprdsym,p,constructorprdcomment)) =>
                val constrprd = makeparsedop(constrprdsym.sym, Type.mkfuntype(List(so), GlobalSig.bool_type))
                if(sels.isEmpty) DataspecFct.mkcconstrprddef(constr, pcd.constructorcomment.str, constrprd, constructorprdcomment.str)
                else DataspecFct.mkconstrprddef(constr, sels, pcd.constructorcomment.str, constrprd, constructorprdcomment.str)
        }
    }
    
    
/**
 * The target is the datatype constructor applied to the sort's type variables. Each constructor's
 * entries are merged into the accumulator with detunion.
 */
def allpredatatycodef_topdefs(pd:PreDatasortdef): List[PreSigOp] = {
            val targetpretype = PreTyAp(pd.datatyco,pd.typevarlist)
            val targettype = pretypetotype(targetpretype)          
            pd.preconstructordeflist.foldLeft(List[PreSigOp]())((x,y) =>
                detunion(preconstructordef_topdefs(y,targetpretype,targettype),x) )                    
         }     

def preconstructordef_topdefs(pcd:PreConstructorDef,
                              targetpretype:PreType,targettype:Type):List[PreSigOp] = {
    val boolpretype = PreTyAp(PreTyCo(GlobalSig.boolsym,0),List())
    
    // The type and the pretype are built in parallel from the same selector pretypes, so that the
    // top definition receives both.
    val constrtype =
            if(pcd.preselectorlist.isEmpty) targettype
            else Type.mkfuntype(pcd.preselectorlist.map((x:PreSelector) => pretypetotype(x.pretype)), targettype)
    val constrpretype =
            if(pcd.preselectorlist.isEmpty) targetpretype
            else PreFuntype(pcd.preselectorlist.map((x:PreSelector) => x.pretype),targetpretype)

    val constrfctdef =
            pcd.constructorsym match {
            case s:SymbolAndLocation =>
	             List(SigdefConstrs.mktopdef(s,constrtype,
	                         constrpretype,pcd.prioint,pcd.constructorcomment))
            // Number and string constructors get no signature entry here; only symbol constructors
            // are declared.
            case anyother => List()
            }
   // the constructor predicate has type targettype -> bool
    pcd.constructorprd match {
    case None => constrfctdef
    case Some((prdsym,prdprio,prdcomment)) =>        
        val constrprdtype = Type.mkfuntype(List(targettype),GlobalSig.bool_type); 
        val constrprdpretype = PreFuntype(List(targetpretype), boolpretype)
       val constrprddef = SigdefConstrs.mktopdef(prdsym,constrprdtype,
                         constrprdpretype,prdprio,prdcomment)
       // The predicate entry goes in front of the constructor entry. With a numeric constructor
       // the result holds only the predicate.
       constrprddef :: constrfctdef
    }
}

  
  
}
