-- Database forfuture (SQL Server, a Chinese case-insensitive collation such as Chinese_PRC_CI_AS):
-- the four infrastructure tables. The content tables, one per newspaper, are made at run time by
-- console.CreateTableSql.
CREATE TABLE [dbo].[newnewspaperconfig] (
	[id] [int] IDENTITY(1,1) NOT NULL PRIMARY KEY,
	[newspapername] [nvarchar](200) NULL,
	[startTime] [nvarchar](50) NULL,
	[stopTime] [nvarchar](50) NULL,
	[downloadnum] [varchar](300) NULL,
	[pageUrlfront] [nvarchar](1000) NULL,
	[imageLujingMoban] [nvarchar](1000) NULL,
	[tableName] [nvarchar](128) NULL,
	[startText] [nvarchar](max) NULL,
	[stoptext] [nvarchar](max) NULL,
	[nodeStart] [nvarchar](max) NULL,
	[nodeStop] [nvarchar](max) NULL,
	[authorStart] [nvarchar](max) NULL,
	[authorStop] [nvarchar](max) NULL,
	[subtitleStart] [nvarchar](max) NULL,
	[subtitleStop] [nvarchar](max) NULL,
	[introtitleStart] [nvarchar](max) NULL,
	[introtitleStop] [nvarchar](max) NULL
);
CREATE TABLE [dbo].[downloadnode] (
	[id] [int] IDENTITY(1,1) NOT NULL PRIMARY KEY,
	[newspapername] [nvarchar](200) NULL,
	[newsDate] [nvarchar](50) NULL,
	[flag] [varchar](20) NULL,
	[downloadlog] [nvarchar](max) NULL,
	[threadStartTime] [nvarchar](100) NULL,
	[threadStopTime] [nvarchar](100) NULL,
	[ecoding] [varchar](50) NULL
);
CREATE TABLE [dbo].[savefilelog] (
	[id] [int] IDENTITY(1,1) NOT NULL PRIMARY KEY,
	[website] [nvarchar](2000) NULL,
	[locals] [nvarchar](2000) NULL,
	[types] [nvarchar](50) NULL
);
CREATE TABLE [dbo].[updatelog] (
	[id] [int] IDENTITY(1,1) NOT NULL PRIMARY KEY,
	[website] [nvarchar](max) NULL,
	[flag] [varchar](10) NULL,
	[name] [nvarchar](200) NULL
);
