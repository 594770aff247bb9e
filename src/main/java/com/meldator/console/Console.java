/*
 * Runs as a supervisor thread that starts downloader threads. It loads the pending download nodes
 * once through ReadStackList. Then, every 500 ms, it counts the live threads in the group it polls
 * and starts enough new downloaders to reach the configured maximum. Nodes are handed out from the
 * tail of stackList, and stackNum counts how many are still unassigned.
 */
package com.meldator.console;

import com.meldator.NewsGetter.InterfaceOfInfoDowloader;
import com.meldator.classloader.myClassloader;
import com.meldator.pojo.DownloadNodeImpl;
import com.meldator.singlets.SingletThings;

import java.util.List;

import org.springframework.beans.factory.BeanFactory;

public class Console extends Thread {
	private Thread tg;
	private List stackList;
	private int stackNum;
	private BeanFactory beanfactory ;
	private ReadStackList stackReader ;
	private myClassloader mcl;
	/**
	 * Captures the constructing thread so that its thread group can be polled later, and fetches
	 * the readstacklist bean from the shared bean factory.
	 */
	public Console(String classstore){
		mcl = new myClassloader(classstore);
		tg =  Thread.currentThread();
		beanfactory = SingletThings.getInstance().getBeanfactory();
		stackReader  = (ReadStackList)beanfactory.getBean("readstacklist");
	}
	@Override
	public void run() {
		// The list is read only once, so nodes added later are not seen, and after the list is
		// used up the loop keeps polling without starting anything.
		stackList = stackReader.read();
		if(stackList == null || stackList.size() == 0){
			System.out.println("严重错误！获取的配置文件列表为0： "+ this.getClass());
		}
		stackNum = stackList.size();
		System.out.println("当前任务数量 "+stackNum);
		int threadNum = 0;
		while(true){
			try {
				sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
				System.out.println("等待时发生错误");
			}
			// activeCount() is only an estimate, so the array may have spare slots.
			Thread[] tlist = new Thread[tg.getThreadGroup().activeCount()];
			Thread.enumerate(tlist);
			threadNum = 0;
			for(Thread tt : tlist){
				// threads may end between activeCount() and enumerate(), leaving empty slots
				if(tt == null){
					continue;
				}
				String tname = tt.getName();
				// Threads whose names contain these markers are left out of the count, so only the
				// remaining threads count toward the maximum.
				if(!tname.contains("JS executor")&(!tname.contains("AWT"))&(!tname.contains("DestroyJavaVM"))){
					threadNum++;
				}
			}
			// The maximum is read on every cycle, so a changed value takes effect on the next
			// poll.
			int maxThreadNum = SingletThings.getInstance().getMaxThreadNum();
			if(threadNum < maxThreadNum){
				try {
					// For example, with a maximum of 10 and 7 counted threads, 3 new downloaders
					// are requested.
					createThread(maxThreadNum-threadNum);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * stackNum is decremented before each get, so every index is used once, from the tail down;
	 * for example, with stackNum 5 and num 2, the nodes at 4 and 3 are started and stackNum ends
	 * at 3.
	 */
	private int createThread(int num) throws ClassNotFoundException, InstantiationException, IllegalAccessException{
		if(num <= stackNum){
			for(int i = 0 ; i < num ; i++){
				stackNum--;
				DownloadNodeImpl dnode = (DownloadNodeImpl)stackList.get(stackNum);
				// The config's downloadnum value is trimmed and loaded as a class name; that class
				// needs an accessible no-argument constructor and must implement
				// InterfaceOfInfoDowloader for the cast to succeed.
				Class<?> cls = Class.forName(dnode.getNewspaperconfig().getDownloadnum().trim());
				InterfaceOfInfoDowloader info = (InterfaceOfInfoDowloader) cls.newInstance();
				info.setDni(dnode);
				info.start();
			}
		    return 0;
		}else{
			for(int i = 0 ; i < stackNum ; i++){
				stackNum--;
				DownloadNodeImpl dnode = (DownloadNodeImpl)stackList.get(stackNum);
				Class<?> cls = Class.forName(dnode.getNewspaperconfig().getDownloadnum().trim());
				InterfaceOfInfoDowloader info = (InterfaceOfInfoDowloader) cls.newInstance();
				info.setDni(dnode);
				info.start();
			}
		    return 0;
		}
	}

	public ReadStackList getStackReader() {
		return stackReader;
	}
	public void setStackReader(ReadStackList stackReader) {
		this.stackReader = stackReader;
	}
	public myClassloader getMcl() {
		return mcl;
	}
	public void setMcl(myClassloader mcl) {
		this.mcl = mcl;
	}




	
}
