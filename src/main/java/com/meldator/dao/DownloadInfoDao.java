/*
 * Stores newspaper article records, one table per paper. save turns a News bean into a literal SQL
 * INSERT through Obj2Sql, puts the caller's table name into the dbo-schema target, and runs the
 * text through myHibernateCallback on the session's JDBC connection, outside Hibernate's mapping.
 * excuteUpdate sends any SQL text by the same route. delete, update and find pass the object or
 * HQL string straight to HibernateTemplate.
 */
package com.meldator.dao;

import com.meldator.interfaces.pojo.DownloadInfo;
import com.meldator.pojo.News;

import java.util.ArrayList;
import java.util.List;

import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * 报纸信息表持久层类，操作报纸信息表
 */
public class DownloadInfoDao extends HibernateDaoSupport {
	/**
	 * The argument must be a News or the cast throws ClassCastException; the table name is filled
	 * in after Obj2Sql, so tableName "paper1" gives INSERT INTO "dbo"."paper1".
	 */
	public void save(DownloadInfo dn, String tableName) {

		myHibernateCallback mc = new myHibernateCallback();
		mc.setSqlString(Obj2Sql((News) dn).replace("${tableName}", tableName));
		getHibernateTemplate().execute(mc);
	}

	public void delete(DownloadInfo dn) {
		getHibernateTemplate().delete(dn);
	}

	public void update(DownloadInfo dn) {
		getHibernateTemplate().update(dn);
	}

	/**
	 * The string is HQL, not SQL; the empty ArrayList is discarded and the template's result list
	 * is returned.
	 */
	public List find(String sqlStr) {
		List list = new ArrayList();
		list = getHibernateTemplate().find(sqlStr);

		return list;

	}

	/*
	 * 使用sql语句操作数据库
	 */
	public void excuteUpdate(String sql) {
		// Nothing is returned, because the callback's Statement.execute flag is dropped here.
		myHibernateCallback mc = new myHibernateCallback();
		mc.setSqlString(sql);
		getHibernateTemplate().execute(mc);
	}

	/**
	 * 将news实体类转换为insert语句
	 * 
	 * @param news
	 * @return
	 */
	private String Obj2Sql(News news) {
		// 先拼装一个带占位符的sql
		String sql = "INSERT INTO \"dbo\".\"${tableName}\" (\"出版日期\", \"版次\", \"版面图片\", \"本地版面图片\",\"地址1\", \"篇名\", \"图片数量\", \"图片\", \"本地图片\", \"pdf文档\", \"本地pdf文档\", \"全文\", \"作者\",\"md5\")  VALUES ('$出版日期', '$版次', '$版面图片', '$本地版面图片','$地址1', '$篇名', '$图片数量', '$图片', '$本地图片', '$pdf文档', '$本地pdf文档', '$全文', '$作者','$md5')";
		// 对bean的数据进行检查
		if (news.getDate() != null && !news.getDate().trim().equals(""))
			sql = sql.replace("$出版日期", escape(news.getDate()));
		else
			sql = sql.replace("$出版日期", "");

		// Every field follows the same rule: a null or whitespace-only value becomes the empty
		// literal '', and any other value is escaped but not trimmed, so " 第1版" keeps its leading
		// space.
		if (news.getPageNum() != null && !news.getPageNum().trim().equals(""))
			sql = sql.replace("$版次", escape(news.getPageNum()));
		else
			sql = sql.replace("$版次", "");

		if (news.getTitle() != null && !news.getTitle().trim().equals(""))
			sql = sql.replace("$篇名", escape(news.getTitle()));
		else
			sql = sql.replace("$篇名", "");

		if (news.getNewsText() != null && !news.getNewsText().trim().equals(""))
			sql = sql.replace("$全文", escape(news.getNewsText()));
		else
			sql = sql.replace("$全文", "");

		if (news.getWebSite() != null && !news.getWebSite().trim().equals(""))
			sql = sql.replace("$地址1", escape(news.getWebSite()));
		else
			sql = sql.replace("$地址1", "");

		// $图片数量 must be replaced before $图片 further down, because $图片 is its prefix; in the other
		// order the count column would get the image value followed by 数量.
		if (news.getNewsImageNum() != null
				&& !news.getNewsImageNum().trim().equals(""))
			sql = sql.replace("$图片数量", escape(news.getNewsImageNum()));
		else
			sql = sql.replace("$图片数量", "");

		if (news.getImageLocal() != null
				&& !news.getImageLocal().trim().equals(""))
			sql = sql.replace("$本地图片", escape(news.getImageLocal()));
		else
			sql = sql.replace("$本地图片", "");

		if (news.getPageImageLocal() != null
				&& !news.getPageImageLocal().trim().equals(""))
			sql = sql.replace("$本地版面图片", escape(news.getPageImageLocal()));
		else
			sql = sql.replace("$本地版面图片", "");

		if (news.getPagePdfLocal() != null
				&& !news.getPagePdfLocal().trim().equals(""))
			sql = sql.replace("$本地pdf文档", escape(news.getPagePdfLocal()));
		else
			sql = sql.replace("$本地pdf文档", "");

		if (news.getUrlOfPdf() != null && !news.getUrlOfPdf().trim().equals(""))
			sql = sql.replace("$pdf文档", escape(news.getUrlOfPdf()));
		else
			sql = sql.replace("$pdf文档", "");

		if (news.getImageNet() != null && !news.getImageNet().trim().equals(""))
			sql = sql.replace("$图片", escape(news.getImageNet()));
		else
			sql = sql.replace("$图片", "");

		if (news.getPageImageNet() != null
				&& !news.getPageImageNet().trim().equals(""))
			sql = sql.replace("$版面图片", escape(news.getPageImageNet()));
		else
			sql = sql.replace("$版面图片", "");

		if (news.getAuthor() != null && !news.getAuthor().trim().equals(""))
			sql = sql.replace("$作者", escape(news.getAuthor()));
		else
			sql = sql.replace("$作者", "");

		if (news.getMd5() != null && !news.getMd5().trim().equals(""))
			sql = sql.replace("$md5", escape(news.getMd5()));
		else
			sql = sql.replace("$md5", "");
		return sql;
	}

	// 单引号转义，防止值中的引号破坏sql语句
	private String escape(String value) {
		// Doubling each single quote keeps the value inside its SQL string literal, so O'Neil is
		// written as O''Neil.
		return value.replace("'", "''");
	}
}
