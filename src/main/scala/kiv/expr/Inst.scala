package kiv.expr

import kiv.signature.DefNewSig
import kiv.util._
import kiv.prog._

object Inst {
  import Primitive._
  import Destrfuns._
  import ListFct._
  import ProgFct._

  import DefNewSig.new_xov_list
  import DefNewSig.newxov

  /**
   * Sorted by variable name so that callers get a fixed order; sortWith is stable, so pairs with
   * equal names keep the map's iteration order.
   */
  def toSortedList(subst:Map[Xov,Expr]): List[(Xov,Expr)] =
    //ACHTUNG: substs im Moment ueber den Namen geordnet.
     subst.toList.sortWith((pa1,pa2) => pa1._1.xovsym.name < pa2._1.xovsym.name)

  def vars_cod(subst:Map[Xov,Expr]) =
  // Union of the variables of all range terms, without duplicates, in name order of the domain.
  toSortedList(subst).foldLeft(List[Xov]())({
      case(vl, pa) => detunion_eq(vl,pa._2.vars)
      })

  def dom(subst:Map[Xov,Expr]) = fsts(toSortedList(subst))

  //splits substitution into two parts, one of which is an injective renaming substitution
  //with new variables for those in vars (avoiding pats and fb); also returns the renaming
  def split_isubst(subst:Map[Xov,Expr], vars:List[Xov], pats:List[Xov], fb:List[Xov]):(Map[Xov,Expr], Map[Xov,Expr], (List[Xov],List[Xov])) = {
    // Ends the recursion: an empty substitution gives two empty maps and an empty renaming.
    if(subst.isEmpty) return (Map.empty, Map.empty, (List(),List()));
    val (x1,tau1) = subst.head
    if(vars.contains(x1)){
      // The fresh variable is added to both pats and fb for the recursive call, so no later
      // renaming can pick the same name.
      val newx = newxov(x1.xovsym.name, x1.typ, x1.flexiblep, pats, fb, true, false)
      val (sub1, sub2, ren1) = split_isubst(subst.tail,vars,newx::pats,newx::fb)
      (sub1, sub2 + (newx->tau1), (x1::ren1._1, newx::ren1._2))
    }
    else{
      val (sub1, sub2,ren1) = split_isubst(subst.tail,vars,pats,fb)
      (sub1 + (x1->tau1), sub2,ren1)
    }
  }

  //translate a sequential substitution of variables by terms into a sequential program assignment
  def seqinst_to_seqasg(subst:List[(Xov,Expr)]):Option[Prog]={
    // Each pair becomes its own assignment, chained in list order: [(x,a),(y,b)] gives x := a; y
    // := b. An empty list gives None.
    if (!subst.isEmpty) {val (x1,tau1)=(subst.head);mk_compound(Some(Parasg1(List(ProgConstrs.mkasg(x1,tau1)))),seqinst_to_seqasg(subst.tail));}
    else None
  }

  //translate a parallel substitution of variables by terms into a parallel program assignment
  def parinst_to_parasg(subst:List[(Xov,Expr)]):Option[Prog]=
    // All pairs go into one Parasg1; an empty list gives None.
    if(!subst.isEmpty) Some(Parasg1(subst.map({case (x,y) => ProgConstrs.mkasg(x,y)}))) else None

  //div_subst divides the substitution into the incoming pair
  //and a pair containing the substitutions X \mapsto Y for X in rigid(vl),Y in stat(vl) and one with X \mapsto s
  //with an arbitrary term s for X in vars(vl). The remaining substitution must be injective.
  //Schritt 3: In the second and third part of the substitution split off also the pairs X \mapsto Y where the range
  //part occurs in the domain.
  def div_subst(x:List[Xov], t:List[Expr], y:List[Xov], z:List[Xov], iy2:List[Xov], it2:List[Xov],
                ix1:List[Xov], it1:List[Expr], iy1:List[Xov], iu:List[Xov], iz1:List[Xov], it4:List[Expr]):(
    (List[Xov],List[Expr]),(List[Xov],List[Expr]),(List[Xov],List[Xov]),(List[Xov],List[Expr])) =
    // x and t are parallel lists; t must have at least as many elements as x, or t.head fails.
    if (x.isEmpty)
      ((iy2,it2), (ix1,it1), (iy1,iu), (iz1,it4))
    else {
      val (x0, t0) = (x.head, t.head)
      // The tail is processed first, so every part keeps the input order of x.
      val ((y2,t2), (x1,t1), (y1,u), (z1,t4)) = div_subst(x.tail, t.tail, y, z, iy2, it2, ix1, it1, iy1, iu, iz1, it4)
      if (y.contains(x0)) {t0 match {
        // A static variable may be claimed only once as a rename target, which keeps the third
        // part injective. Because the tail is done first, the last pair in x claims it and earlier
        // ones fall into the first part.
        case o:Xov if (!u.contains(o)) && o.statxovp => ((y2,t2), (x1, t1), (x0::y1, o::u), (z1, t4))
        case _ => ((x0::y2, t0::t2), (x1, t1), (y1, u), (z1, t4))
      }}
      else if (z.contains(x0)) ((y2,t2), (x1,t1), (y1,u), (x0::z1,t0::t4))
      else ((y2,t2), (x0::x1,t0::t1), (y1,u), (z1,t4))
    }

  def inst_exprlist(es:List[Expr],subst:Map[Xov,Expr],tysubst:Map[TyOv,Type],trp:Boolean, substeqp : Boolean) : List[Expr] = 
    smapcar((fm:Expr)=>fm.inst_expr(subst,tysubst,trp,substeqp),es)

   @scala.annotation.tailrec
   def tlinst_assignlist(assigns:List[Assign],vs:List[Xov],subst:Map[Xov,Expr],tysubst:Map[TyOv,Type],parasgvs:List[Xov],
                        resassigns:List[Assign],resnewvars:List[Xov],selp:Boolean) : (List[Assign], List[Xov]) = 
    if(!assigns.isEmpty){
      val (newassign, newvs) =  (assigns.head.tlinst(vs,subst,tysubst,parasgvs,selp))
      // Fresh variables from earlier assignments are prepended to parasgvs, so later fresh names
      // avoid them.
      tlinst_assignlist(assigns.tail,vs,subst,tysubst,newvs ::: parasgvs,nconc(resassigns,List(newassign)),
                       newvs ::: resnewvars,selp)
    }
    else (resassigns, resnewvars)

    //split_accessforms divides a substitution subst into two parts,
    //one part which substitutes for vars and one for other access forms.
    def split_accessforms(subst:Map[Xov,Expr]):(Map[Xov,Expr],List[Xov],List[Expr]) = 
      if(subst.isEmpty) (Map.empty,List(),List())
      else {
        // Pairs whose term is a variable go into the map; all others go into the two parallel
        // lists in the same order.
        val (vv1,vavs1,vats1) = split_accessforms(subst.tail)
        val (vari1,ter1) = (subst.head._1,subst.head._2)
        if(ter1.xovp) (vv1 + (vari1->ter1.asInstanceOf[Xov]),vavs1,vats1)
        else (vv1,vari1::vavs1,ter1::vats1)
      }

    //splits subst into pairs for rigid or unassigned variables, other pairs,
    //and renamings of assigned flexible variables by flexible variables
    def split_varprogexpr_isubst(subst:Map[Xov,Expr], asgvs:List[Xov], pvars:Set[Xov]):(Map[Xov,Expr], Map[Xov,Expr], Map[Xov,Xov]) = {
      var okvts:Map[Xov,Expr]      = Map.empty
      var nonvts:Map[Xov,Expr]     = Map.empty
      var dynokvvs:Map[Xov,Xov] = Map.empty
      // Walk in name order so that the split is deterministic.
      var restsubst = toSortedList(subst)
      while(!restsubst.isEmpty){
        val (vari1,ter1) = (restsubst.head._1, restsubst.head._2)
        restsubst = restsubst.tail
        if(!vari1.flexiblep) okvts = okvts + (vari1->ter1)
        else {
          if(!asgvs.contains(vari1)) okvts = okvts + (vari1->ter1)
          else {
            if(ter1.xovp && ter1.flexiblep && !(dynokvvs.values.exists(_ == ter1))) dynokvvs = dynokvvs + (vari1 -> ter1.asInstanceOf[Xov])
            else nonvts = nonvts + (vari1 -> ter1)
          }
        }
      }
      // A rename target that is in pvars but is not itself renamed moves its pair to nonvts.
      // Removing keys can grow the difference, so repeat until nothing changes; each round shrinks
      // dynokvvs, so the loop ends.
      var inters = ((pvars diff dynokvvs.keySet) intersect dynokvvs.values.toSet)
      while(!inters.isEmpty){
        val (newnonvts, newdynokvvs) = dynokvvs.partition({case (dynokv,dynokvv) => inters.contains(dynokvv)})
        dynokvvs = newdynokvvs
        nonvts = nonvts ++ newnonvts
        inters = (pvars diff dynokvvs.keySet) intersect dynokvvs.values.toSet
      }

      (okvts, nonvts, dynokvvs)
    }

  def inst_quant(vl:List[Xov],fma:Expr,subst:Map[Xov,Expr],tysubst:Map[TyOv,Type], trp:Boolean, substeqp:Boolean) : ((List[Xov],Expr)) = {
    
    val r_subst = subst -- vl //domain shrinking
    val freefma = fma.free
    // Only pairs for free variables of fma matter.
    val r_subst0 = r_subst.filter(xtau => contains_eq(freefma, xtau._1))
    val r_subst1 =
      if(fma.plfmap || !substeqp){
        r_subst0
      }
      else
        // For a non-plfma formula with substeqp, drop pairs for flexible variables and pairs whose
        // term is not rigid.
        r_subst0.filterNot((vtau:(Xov,Expr))
                             => (vtau._1.flexiblep || !((vtau._2.rigidplfmap))))
    val term_vars = vars_cod(r_subst1)
    val critvars0 = vl
    //even critvars must have their typesubst. they are instantiated with rigid
    //logical variables, but these might be critical themselves.
    val icritvars0 = critvars0.map(x=>x.typesubst_xov(tysubst))
    val pats1 = term_vars
    val forbs1 = detunion_eq(detdifference_eq(fma.vars,vl), term_vars);
    // Fresh names for the bound variables avoid the range variables and the other variables of
    // fma, so substituted terms cannot be captured.
    val inewvars0 = new_xov_list(icritvars0,pats1,forbs1, true)
    val (icritvars, inewvars) = Filter2((x:Xov,y:Xov) => x != y, icritvars0, inewvars0)
    val rvl = smapcar((vari:Xov) => vari.repl_xov(icritvars,inewvars),icritvars0)
    (if(!(rvl==inewvars0)) throw Typeerror("Internal error in inst"));
    // Bound variables are keyed by their uninstantiated form and mapped to the fresh ones,
    // together with the reduced substitution.
    val sfma = fma.inst_expr_test(r_subst1 ++ critvars0.zip(inewvars0),tysubst,trp,substeqp)
  (rvl, sfma)
  }

}
