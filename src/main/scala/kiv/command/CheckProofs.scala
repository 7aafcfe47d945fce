/*
 * Gathers, per lemma, the properties its proof uses as seven Lemmagoal lists, with the possibly
 * updated lemma info and a status string; the lemma-base method maps this over all lemmas.
 */
package kiv.command

import kiv.lemmabase._
import kiv.fileio._
import kiv.signature._
import kiv.util._
import kiv.lemmabase.Basicfuns

trait CheckProofsLemmainfo {
  this : Lemmainfo0 =>
    def get_used_properties_linfo_complex(lem_dir : Directory, csig : Currentsig) : 
        (Lemmainfo0,String,List[List[Lemmagoal]]) =
    try{
      // Without an existing or stored proof, seven empty lists and an empty status are returned.
      if (!proofexistsp && !proofstoredp) (this,"",List(List(), List(), List(), List(), List(), List(), List()))
      else{
    	val pifile_str = StringFct.concat(List(lem_dir.truename, infofilename))
    	// Stored infos are reused; otherwise the proof info is loaded from the info file under the
    	// lemma directory.
    	val proof = if (infosstoredp) this.lemmaproofinfo else 
                    Basicfuns.load_proofinfo_til_ok(Some(csig), pifile_str)
        val props= proof.used_properties_proofinfo_complex
        (this, "", props)
      }
    } catch {
      // Failure yields an invalid lemma with status "fail"; both error cases return seven empty
      // lists.
      case Failure =>
        (mk_invalid,"fail",List(List(), List(), List(), List(), List(), List(), List()))
      case _:Signatureerror =>  
        val vali=validity; 
        val new_vali=Primitive.adjoin(Proofsiginvalid, vali)
        // mark the proof as invalid because of a signature change
        (copy(validity = new_vali),"signature", List(List(), List(), List(), List(), List(), List(), List()))
    }  
}

trait CheckProofsLemmabase {
  this : Lemmabase =>
    def get_used_properties_base_complex(csig : Currentsig) : List[(Lemmainfo0, String, List[List[Lemmagoal]])] = {
      val lem_dir = lemmadir
      val linfos=thelemmas
        val res=linfos.map{ 
  	           case k => k.get_used_properties_linfo_complex(lem_dir, csig)
                 };
	res
    }
  }
