/*
 * Keeps one static, lazily built Ehcache CacheManager with a disk persistence directory, and a set
 * of named caches used during a scan: rendered HTML, XML documents, AST beans, function
 * declarations, terminal sets, per-method profile and issue data, and global taint data. Each
 * cache has an init/close pair that creates or removes it under a fixed alias and holds it in a
 * static field. Reads and writes go straight to that field, so they must come after init and
 * before close. AST and function-declaration writes can be queued to background
 * AsynchronousCacheService workers. cleanCache removes folders under the cache parent path that no
 * process holds locked.
 */
package cn.com.solbevel.java.cache;

import cn.com.solbevel.java.bean.CompilationUnitBean;
import cn.com.solbevel.java.bean.CompilationUnitBeanRef;
import cn.com.solbevel.java.common.SkyCSharpConfig;
import cn.com.solbevel.java.util.LoggerUtil;
import cn.com.solbevel.scan.analyzer.taint.TerminalCalculator;
import cn.com.solbevel.scan.analyzer.taint.model.GeneratedFunctionProfile;
import cn.com.solbevel.scan.analyzer.taint.model.GlobalProfile;
import cn.com.solbevel.scan.analyzer.taint.model.TaintModel;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.metadata.StorageMeta;
import cn.com.solbevel.scan.model.AccessPath;
import cn.com.solbevel.scan.util.collections.TightSet;
import cn.com.solbevel.util.IRFile;
import cn.com.solbevel.util.SourceFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.config.CacheConfiguration;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.config.units.EntryUnit;
import org.ehcache.config.units.MemoryUnit;
import org.ehcache.core.internal.resilience.ThrowingResilienceStrategy;
import org.ehcache.impl.config.persistence.CacheManagerPersistenceConfiguration;
import org.jdom2.Document;

public class CacheManagerService {

	private static final boolean persistent = false;
	
	/**
	 * Builds the manager once, with its persistence root at SkyCSharpConfig.getCachePath(), and
	 * initialises it; synchronized so concurrent first calls share one instance. After close() the
	 * field is null again and the next call builds a fresh manager. Every init method except the
	 * global-data one reads the field directly, so this must run before them.
	 */
	public static synchronized CacheManager getCacheManager() {
		if(cacheManager == null) {
			cacheManager = CacheManagerBuilder.newCacheManagerBuilder()
					.with(new CacheManagerPersistenceConfiguration(new File(SkyCSharpConfig.getCachePath()))).build();
			cacheManager.init();
		}
		return cacheManager;
	}
	private static CacheManager cacheManager;

	/**
	 * Heap-only cache capped at DEFAULT_CACHE_COUNT (50) entries, so getHtml can return null for
	 * an evicted page. Calling it again without closeHtmlCache fails because the alias "html" is
	 * already registered.
	 */
	public static void initHtmlCache() {
		CacheConfiguration<SourceFile, String> cacheConfiguration = CacheConfigurationBuilder
				.newCacheConfigurationBuilder(SourceFile.class, String.class,
						ResourcePoolsBuilder.newResourcePoolsBuilder().heap(DEFAULT_CACHE_COUNT, EntryUnit.ENTRIES)).build();
		htmlCache = cacheManager.createCache(HTML_CACHE_NAME, cacheConfiguration);
	}

	
	/**
	 * Afterwards getHtml and cacheHtml throw NullPointerException until initHtmlCache runs again;
	 * a second call does nothing.
	 */
	public static void closeHtmlCache() {
		if (htmlCache != null) {
			htmlCache = null;
			cacheManager.removeCache(HTML_CACHE_NAME);
		}
	}

	private static Cache<SourceFile, String> htmlCache;
	private static final int DEFAULT_CACHE_COUNT = 50;
	private static final String HTML_CACHE_NAME = "html";

	public static String getHtml(SourceFile sourceFile) {
		return htmlCache.get(sourceFile);
	}

	public static void cacheHtml(SourceFile sourceFile, String html) {
		htmlCache.put(sourceFile, html);
	}

	/**
	 * Same 50-entry, heap-only layout as the HTML cache, keyed by source file and holding parsed
	 * JDOM documents; entries past the cap can be evicted, so getDocument may return null for a
	 * document stored earlier.
	 */
	public static void initXMLCache() {
		CacheConfiguration<SourceFile, Document> cacheConfiguration = CacheConfigurationBuilder
				.newCacheConfigurationBuilder(SourceFile.class, Document.class,
						ResourcePoolsBuilder.newResourcePoolsBuilder().heap(DEFAULT_CACHE_COUNT, EntryUnit.ENTRIES)).build();
		xmlCache = cacheManager.createCache(XML_CACHE_NAME, cacheConfiguration);
	}

	public static void closeXMLCache() {
		if (xmlCache != null) {
			xmlCache = null;
			cacheManager.removeCache(XML_CACHE_NAME);
		}
	}

	private static Cache<SourceFile, Document> xmlCache;
	private static final String XML_CACHE_NAME = "xml";

	public static Document getDocument(SourceFile sourceFile) {
		return xmlCache.get(sourceFile);
	}

	public static void cacheDocument(SourceFile sourceFile, Document document) {
		xmlCache.put(sourceFile, document);
	}

	/**
	 * Disk copy of each compilation-unit bean, filled by the asynchronous worker from writeAST.
	 */
	private static Cache<IRFile, CompilationUnitBean> astCache;
	private static AsynchronousCacheService<Pair<IRFile, CompilationUnitBean>> astAsynchronousCache;
	
	/**
	 * In-memory index from file to a CompilationUnitBeanRef; getAST reads from here, not from
	 * astCache.
	 */
	private static Map<IRFile,CompilationUnitBeanRef> astMap;
   
    
	/**
	 * Must be set before initASTCache, which sizes astMap from it: for example 100 files give an
	 * initial capacity of 150.
	 */
	public static void setAstNumber(int astNumber) {
		CacheManagerService.astNumber = astNumber;
	}
	private static int astNumber;
	private static final String AST_CACHE_NAME = "ast";
	/**
	 * Builds a disk-only tier of up to 100 GB with the persistent flag false, values written by
	 * ASTBeanSerializer, and a ThrowingResilienceStrategy so store failures reach the caller as
	 * exceptions. It then starts the worker that drains writeAST's queue into the cache;
	 * doSerialize skips items once closeASTCache has nulled astCache.
	 */
	public static void initASTCache()
	{    
		 CacheConfigurationBuilder<IRFile, CompilationUnitBean>  beanCacheConfigurationBuilder = CacheConfigurationBuilder
			    .newCacheConfigurationBuilder(IRFile.class, CompilationUnitBean.class, ResourcePoolsBuilder.newResourcePoolsBuilder().disk(100, MemoryUnit.GB, false));
				beanCacheConfigurationBuilder = beanCacheConfigurationBuilder
						.withValueSerializer(new ASTBeanSerializer());
				beanCacheConfigurationBuilder = beanCacheConfigurationBuilder.withResilienceStrategy(new ThrowingResilienceStrategy());
		CacheConfiguration<IRFile, CompilationUnitBean> astCacheConfiguration = beanCacheConfigurationBuilder.build();
		astCache = cacheManager.createCache(AST_CACHE_NAME,astCacheConfiguration);
		astAsynchronousCache = new AsynchronousCacheService<Pair<IRFile,CompilationUnitBean>>("ASTAsynchronousCache") {
			@Override
			public void doSerialize(Pair<IRFile,CompilationUnitBean> node) {
			    	if(astCache != null)
			    		astCache.put(node.getKey(), node.getValue());
			}
		};
		astAsynchronousCache.startup();
		astMap = new ConcurrentHashMap<>((int)(astNumber*1.5));
	}
	/**
	 * Disk-only, 100 GB, non-persistent cache keyed by integer serialize IDs, with values written
	 * by IRFunDeclSerializer and failures thrown. Unlike the AST worker, this worker does not
	 * touch the cache itself; it calls serialize() on each queued declaration.
	 */
	public static void initFunDeclCache() {
		CacheConfigurationBuilder<Integer, IRFunDecl> beanCacheConfigurationBuilder = CacheConfigurationBuilder
				.newCacheConfigurationBuilder(Integer.class, IRFunDecl.class, ResourcePoolsBuilder.newResourcePoolsBuilder().disk(100, MemoryUnit.GB, false));
		beanCacheConfigurationBuilder = beanCacheConfigurationBuilder
					.withValueSerializer(new IRFunDeclSerializer());
		beanCacheConfigurationBuilder = beanCacheConfigurationBuilder.withResilienceStrategy(new ThrowingResilienceStrategy());
		CacheConfiguration<Integer, IRFunDecl> beanCacheConfiguration = beanCacheConfigurationBuilder
				.build();
		funDeclCache = cacheManager.createCache(FUN_DECL_CACHE_NAME, beanCacheConfiguration);
		funDeclAsynchronousCache = new AsynchronousCacheService<IRFunDecl>("MethodAsynchronousCache") {
			@Override
			public void doSerialize(IRFunDecl node) {
				node.serialize();
			}

		};
		funDeclAsynchronousCache.startup();
	}
	private static Cache<Integer, IRFunDecl> funDeclCache;
	private static AsynchronousCacheService<IRFunDecl> funDeclAsynchronousCache;
	private static final String FUN_DECL_CACHE_NAME = "method";

	/**
	 * astCache is nulled before the worker shuts down, so any item it still hands to doSerialize
	 * is skipped by the null check. With astMap gone, getAST and writeAST throw
	 * NullPointerException until the next initASTCache.
	 */
	public static void closeASTCache() {
		if (astCache != null) {
			astCache = null;
			cacheManager.removeCache(AST_CACHE_NAME);
		}
		if (astAsynchronousCache != null) {
			astAsynchronousCache.shutdown();
			astAsynchronousCache = null;
		}
		if(astMap != null)
		{
			astMap = null;
		}
	}
	/**
	 * Closing the manager also closes the caches it created; nulling the field lets
	 * getCacheManager build a new one on its next call.
	 */
	public static void close()
	{
		if (cacheManager != null) {
			cacheManager.close();
			cacheManager = null;
		}
	}

	/**
	 * Queues the pair for the worker to write to disk and at once records a CompilationUnitBeanRef
	 * in astMap, so getAST can return the bean before the disk write finishes.
	 */
	public static void writeAST(IRFile key,CompilationUnitBean serializable) {
		astAsynchronousCache.enqueue(Pair.of(key,serializable));
		astMap.put(key,new CompilationUnitBeanRef(serializable,key));
	}

	/**
	 * Reads straight from the disk cache; this returns null if the worker has not yet stored the
	 * key or if it was removed.
	 */
	public static CompilationUnitBean readAST(IRFile key) {
		return astCache.get(key);
	}
	/**
	 * Returns null when no writeAST was made for the key; otherwise it returns whatever the
	 * reference's get() yields.
	 */
	public static CompilationUnitBean getAST(IRFile key) {
		CompilationUnitBeanRef compilationUnitBeanRef =  astMap.get(key);
		if(compilationUnitBeanRef != null)
		{
		    return compilationUnitBeanRef.get();
		}
		return null;
	}
	/**
	 * Drops the key from both the disk cache and the index. A write for the key that is still
	 * queued can put it back on disk.
	 */
	public static void removeAST(IRFile key) {
		astCache.remove(key);
		astMap.remove(key);
	}

	public static IRFunDecl readFunDecl(Integer serializeID) {
		return funDeclCache.get(serializeID);
	}

	/**
	 * Synchronous put. It is skipped while the cache is closed or not yet created, whereas
	 * readFunDecl would throw in that state.
	 */
	public static void writeFunDecl(Integer serializeID, IRFunDecl funDecl) 
	{
		if(funDeclCache != null)
		   funDeclCache.put(serializeID, funDecl);
	}

	/**
	 * Hands the declaration to the background worker, which calls its serialize().
	 */
	public static void asynchronousWrite(IRFunDecl funDecl)
	{
		funDeclAsynchronousCache.enqueue(funDecl);
	}
	public static void closeFunDeclCache()
	{
		if (funDeclCache != null) {
			funDeclCache = null;
			cacheManager.removeCache(FUN_DECL_CACHE_NAME);
		}
		if (funDeclAsynchronousCache != null) {
			funDeclAsynchronousCache.shutdown();
			funDeclAsynchronousCache = null;
		}
	}

	/**
	 * Creates the global-data cache on first use, then stores the map under the storage key; a map
	 * that is not Serializable fails the cast with ClassCastException.
	 */
	public static void writeGlobalData(StorageMeta storageMeta, Map<AccessPath, GlobalProfile.GlobalTaintNode> data) {
		initGlobalDataCache();
		globalDataCache.put(storageMeta, (Serializable) data);
	}

	/**
	 * Synchronized and null-checked so concurrent first writers create the globalData alias only
	 * once; it goes through getCacheManager, so it works even before any other init.
	 */
	private static synchronized void initGlobalDataCache() {
		if (globalDataCache == null)
			globalDataCache = getCacheManager().createCache(GLOBAL_DATA_CACHE_NAME, CacheConfigurationBuilder
					.newCacheConfigurationBuilder(Serializable.class, Serializable.class,
							ResourcePoolsBuilder.newResourcePoolsBuilder().disk(100, MemoryUnit.GB, false)).build());
	}

	/**
	 * Each cache is checked separately, so a pair that was only partly created is still removed.
	 */
	public static void closeMethodDataCache() {

		if (profileDataCache != null) {
			profileDataCache = null;
			cacheManager.removeCache(PROFILE_DATA_CACHE_NAME);
		}
		if (issuesDataCache != null) {
			issuesDataCache = null;
			cacheManager.removeCache(ISSUES_DATA_CACHE_NAME);
		}
	}

	/**
	 * Two separate disk-only caches of 100 GB each, not persistent, keyed by a long serialize ID,
	 * with values written through MethodDataSerializer: one holds generated-function profile data
	 * and the other holds issue sets.
	 */
	public static void initMethodDataCache() {
		CacheConfiguration<Long, Serializable> profileDataCacheConfiguration = CacheConfigurationBuilder
				.newCacheConfigurationBuilder(Long.class, Serializable.class,
						ResourcePoolsBuilder.newResourcePoolsBuilder().disk(100, MemoryUnit.GB, false))
				.withValueSerializer(new MethodDataSerializer()).build();
		profileDataCache = cacheManager.createCache(PROFILE_DATA_CACHE_NAME, profileDataCacheConfiguration);
		CacheConfiguration<Long, Serializable> issuesDataCacheConfiguration = CacheConfigurationBuilder
				.newCacheConfigurationBuilder(Long.class, Serializable.class,
						ResourcePoolsBuilder.newResourcePoolsBuilder().disk(100, MemoryUnit.GB, false))
				.withValueSerializer(new MethodDataSerializer()).build();
		issuesDataCache = cacheManager.createCache(ISSUES_DATA_CACHE_NAME, issuesDataCacheConfiguration);
	}

	/**
	 * The value serializer is constructed with the given calculator; keys are longs and the tier
	 * is disk-only, like the method-data caches.
	 */
	public static void initTerminalSetCache(TerminalCalculator calc) {
			CacheConfiguration<Long, TerminalCalculator.TerminalSet> profileDataCacheConfiguration = CacheConfigurationBuilder
					.newCacheConfigurationBuilder(Long.class, TerminalCalculator.TerminalSet.class,
							ResourcePoolsBuilder.newResourcePoolsBuilder().disk(100, MemoryUnit.GB, false))
					.withValueSerializer(new TerminalSerializer(calc)).build();
			terminalSetCache = cacheManager.createCache(TERMINAL_SET_CACHE_NAME, profileDataCacheConfiguration);
	}

	public static TerminalCalculator.TerminalSet readTerminalSet(Long key) {
		return  terminalSetCache.get(key);
	}

	public static void writeTerminalSet(Long key, TerminalCalculator.TerminalSet terminal) {
		terminalSetCache.put(key, terminal);
	}

	public static void closeTerminalSetCache() {
		if (terminalSetCache != null) {
			terminalSetCache = null;
			cacheManager.removeCache(TERMINAL_SET_CACHE_NAME);
		}
	}

	/**
	 * A miss yields a new empty Data that is not stored, so changes to it are kept only if passed
	 * to writeProfileData.
	 */
	public static GeneratedFunctionProfile.Data readProfileData(Long serializeID) {
		Serializable object = profileDataCache.get(serializeID);
		if (object == null)
			return new GeneratedFunctionProfile.Data();
		return (GeneratedFunctionProfile.Data) object;
	}

	public static void writeProfileData(Long serializeID, GeneratedFunctionProfile.Data data) {
		profileDataCache.put(serializeID, data);
	}

	public static void clearProfileData(Long serializeID) {
		profileDataCache.remove(serializeID);
	}

	/**
	 * A miss yields the shared immutable empty set, and adding to it throws
	 * UnsupportedOperationException; a hit returns the stored TightSet.
	 */
	public static Set<TaintModel.Issue> readIssuesData(Long serializeID) {
		Serializable object = issuesDataCache.get(serializeID);
		if (object == null)
			return Collections.emptySet();
		return (TightSet<TaintModel.Issue>) object;
	}

	public static void writeIssuesData(Long serializeID, TightSet<TaintModel.Issue> data) {
		issuesDataCache.put(serializeID, data);
	}

	public static void clearIssuesData(Long serializeID) {
		issuesDataCache.remove(serializeID);
	}

	private static Cache<Long, TerminalCalculator.TerminalSet> terminalSetCache;
	private static final String TERMINAL_SET_CACHE_NAME = "terminalSet";

	private static Cache<Long, Serializable> profileDataCache;
	private static final String PROFILE_DATA_CACHE_NAME = "profileData";
	private static Cache<Long, Serializable> issuesDataCache;
	private static final String ISSUES_DATA_CACHE_NAME = "issuesData";

	private static Cache<Serializable, Serializable> globalDataCache;
	private static final String GLOBAL_DATA_CACHE_NAME = "globalData";

	/**
	 * Scans the subfolders of the cache parent path. A folder with a .lock file is emptied, except
	 * for the lock, only if tryLock succeeds, and the lock file is then deleted. A folder without
	 * a lock is deleted whole, unless it is empty and was modified within the last 12 hours.
	 * Deletion errors are ignored so that one stuck file does not stop the sweep.
	 */
	public static void cleanCache() {
		File cachefolder = new File (SkyCSharpConfig.getCacheParentPath());

		if(!cachefolder.exists())
			return ;
		File[] childs = cachefolder.listFiles();
		for(File child : childs) {
			if(child.isDirectory()) {
				File lock = new File (child,".lock");
				if(lock.exists()) {
					// Opening the lock for writing creates or truncates it. The stream, and with
					// it the channel and any lock, is closed when the block ends, including by
					// continue.
					try(FileOutputStream fileOutputStream = new FileOutputStream(lock ) ;
							) { 
						FileChannel fileChannel = fileOutputStream.getChannel() ;
						   FileLock fileLock = fileChannel.tryLock() ;
						   // folder still locked by another process: leave it alone
						   if (fileLock == null)
							   continue;
						   File[] tmps = child.listFiles();
						   for(File tmp : tmps)
						   {
							   if(!".lock".equals(tmp.getName()))
							   try {
								FileUtils.forceDelete(tmp);
							   } catch (Exception e) {
							   }
						   }
						   fileLock.release();
					} catch (FileNotFoundException e) {
						LoggerUtil.getLogger().error("", e);
					} catch (IOException e) {
						LoggerUtil.getLogger().error("", e);
					}
					// Reached after the folder was emptied or after an IOException was logged. A
					// held lock leads to the continue above, which skips this step, so the other
					// process keeps its lock file.
					try {
						FileUtils.forceDelete(lock);
					   } catch (Exception e) {
					   }
				}else {
					File[] tmps = child.listFiles();
					// keep empty folders younger than 12 hours
					if(tmps.length == 0) {
						long lastModified = child.lastModified();
						long Interval = System.currentTimeMillis() - lastModified;
						// 1000*3600*12 is 43,200,000 ms and fits in an int. For example, an empty
						// folder last modified 11 hours ago is kept, and one modified 13 hours ago
						// is deleted.
						if(Interval < 1000*3600*12)
							continue;
					}
					try {
						FileUtils.forceDelete(child);
					} catch (Exception e) {
					}
				}
			}
		}
		
	}
}
