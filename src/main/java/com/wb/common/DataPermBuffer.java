/*
 * Caches, for each user and resource type, the resource IDs that user may access, read from the
 * V_DATA_PERM view. load builds both caches in local variables and publishes them only after the
 * whole query has been read. exitType and getPermissionData read the static fields directly, so
 * load must have run before either is called.
 */
package com.wb.common;

import com.wb.util.DbUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 数据权限缓存类
 */
public class DataPermBuffer {
	/**
	 * Maps user name to resource type name to the list of resource IDs, kept in query row order.
	 */
	public static volatile ConcurrentHashMap<String, ConcurrentHashMap<String, ArrayList<String>>> dataPermBuffer;//用户数据权限缓存
	/**
	 * Holds every resource type name that appeared in any row of the last successful load.
	 */
	public static volatile HashSet<String> dataPermTypeBuffer;//数据权限类型缓存
	
	/**
	 * 根据缓存中的数据权限类型,判断该类型有没有处理过
	 * @param typeName
	 * @return
	 */
	public static boolean exitType(String typeName)
	{
		return dataPermTypeBuffer.contains(typeName);
	}
	
	/**
	 * 初始化数据权限缓存
	 */
	public synchronized static void load(){
		try {
			//初始化缓存：先在局部变量中建好，读完后再整体替换，读取方不会看到空的或读了一半的缓存
			ConcurrentHashMap<String, ConcurrentHashMap<String, ArrayList<String>>> dataPermBuffer = new ConcurrentHashMap<String, ConcurrentHashMap<String, ArrayList<String>>>();
			HashSet<String> dataPermTypeBuffer = new HashSet<String>();
			//声明所需会用到的变量对象
			Connection conn = null;
			Statement  st   = null; 
			ResultSet  rs   = null;
			String username;
			String resourId = null;
			String resourTypeName = null;
			ConcurrentHashMap<String, ArrayList<String>> map = null;
			ArrayList<String> resourList = null;
			try{
				conn = DbUtil.getConnection();
		 		st = conn.createStatement();			   
			    rs = st.executeQuery("select USER_NAME,RESOUR_ID,RESOUR_TYPE_NAME from V_DATA_PERM");
			    //数据循环读入缓存,结构相当于 缓存dataPermBuffer,存储为：{用户名1:[{资源类型1:[资源1,资源2,....]},{资源类型2:[资源1,资源2,....] }]}
				while(rs.next()){
					username = rs.getString("USER_NAME");
					resourId = rs.getString("RESOUR_ID");
					resourTypeName = rs.getString("RESOUR_TYPE_NAME");
					// The type is recorded for every row, whether or not the user already has an
					// entry.
					dataPermTypeBuffer.add(resourTypeName);
					// Example: the rows (u1,r1,A), (u1,r2,A) and (u1,r3,B) give
					// {u1:{A:[r1,r2],B:[r3]}}; a repeated row adds the same ID to the list again.
					if( dataPermBuffer.containsKey(username))
					{
						map = dataPermBuffer.get(username);
						if( map.containsKey(resourTypeName) )
						{
							map.get(resourTypeName).add(resourId);
						}
						
						else
						{
							resourList = new ArrayList<String>();
							resourList.add(resourId);
							map.put(resourTypeName, resourList);
						}
					}
					else
					{
						map = new ConcurrentHashMap<String, ArrayList<String>>();
						resourList = new ArrayList<String>();
						resourList.add(resourId);
						map.put(resourTypeName, resourList);
						dataPermBuffer.put(username, map);
					}
				}
				// Reached only after every row has been read, so on any failure the previous
				// caches stay in place.
				DataPermBuffer.dataPermBuffer = dataPermBuffer;
				DataPermBuffer.dataPermTypeBuffer = dataPermTypeBuffer;
			}
			catch(Throwable e){
				throw e; 
			}finally{
				DbUtil.close(rs);
				DbUtil.close(st);
				DbUtil.close(conn);	
			}
		}catch(Throwable e){
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 查询对应用户,该类型数据权限数据
	 * @param userId
	 * @param typeName
	 * @return
	 */
	public static ArrayList<String> getPermissionData(String userId,String typeName)
	{
		// Stays null, rather than an empty list, when the user is unknown or has no rows of that
		// type; otherwise the cached list instance itself is returned.
		ArrayList<String> permissionList = null;
		
		if( dataPermBuffer.containsKey(userId)){
			ConcurrentHashMap<String, ArrayList<String>> map = dataPermBuffer.get(userId);
			if( null != map && map.containsKey(typeName) )
			{
				permissionList = map.get(typeName);
			}
		}
		
		return permissionList;	
	}
}
