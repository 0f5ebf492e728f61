package biz;

import dao.Dao;
import dao.IDao;

import java.util.ArrayList;

public class Biz implements IBiz{
	IDao dao;
	int V1=2,V2=4,V3=6;
	public Biz(){
		dao=new Dao();
	}
	
	@Override
	public boolean insert(ArrayList<String> texts) {
		boolean flag=false;
		if(texts.size()==1){
			flag=dao.insertLineYuquan(texts.get(0));
		}
		else if(texts.size()==V1){
			flag=dao.insertLine(texts, V1);
		}
		else if(texts.get(0).substring(0,1).equals("H")){
			ArrayList<String> list=new ArrayList<String>();
			for(int i=0;i<4;i++){
				list.add(texts.get(i));
			}
			flag=dao.insertLine(list, V3);
		}
		else if((texts.size()==V2)){
			ArrayList<String> list=new ArrayList<String>();
			for(int i=0;i<4;i++){
				list.add(texts.get(i));
			}
			flag=dao.insertLine(list, V2);
		}
		return flag;
	}
	
}
