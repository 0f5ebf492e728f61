/*
 * Routes one batch of received text lines to the data layer, choosing the insert mode from the
 * line count or from a leading "H" on the first line.
 */
package biz;

import dao.Dao;
import dao.IDao;

import java.util.ArrayList;

public class Biz implements IBiz{
	IDao dao;
	/**
	 * Mode codes passed to the data layer; they match the values Dao compares against when
	 * converting fields.
	 */
	int TWO_FRAMES=2,FOUR_FRAMES=4,TENTHS=6;
	public Biz(){
		dao=new Dao();
	}
	
	@Override
	public boolean insert(ArrayList<String> texts) {
		boolean flag=false;
		if(texts.size()==1){
			flag=dao.insertLineYuquan(texts.get(0));
		}
		else if(texts.size()==TWO_FRAMES){
			flag=dao.insertLine(texts, TWO_FRAMES);
		}
		else if(texts.get(0).substring(0,1).equals("H")){
			ArrayList<String> list=new ArrayList<String>();
			for(int i=0;i<FOUR_FRAMES;i++){
				list.add(texts.get(i));
			}
			flag=dao.insertLine(list, TENTHS);
		}
		else if((texts.size()==FOUR_FRAMES)){
			ArrayList<String> list=new ArrayList<String>();
			for(int i=0;i<FOUR_FRAMES;i++){
				list.add(texts.get(i));
			}
			flag=dao.insertLine(list, FOUR_FRAMES);
		}
		// Stays false when no branch matched, e.g. three lines not starting with "H".
		return flag;
	}
	
}
