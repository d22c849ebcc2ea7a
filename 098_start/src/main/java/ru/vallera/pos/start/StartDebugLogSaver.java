/*
 * Collects diagnostic data from the point of sale into one compressed archive and can also write a
 * database dump on its own. The public saveLog builds a timestamped name and hands it to saveLogs,
 * which empties a staging folder, dumps the database into it, copies configuration, log and
 * service files through the backupFile and backupCatalog helpers, adds model and version files,
 * and packs the folder into a .cslog archive in the exchange catalog. Every helper checks the
 * shared interrupt predicate and throws CancellationException when it returns true. Callers
 * wrapping these methods can keep cancellation apart from failure, because other errors become
 * CashException or are only logged.
 */
package ru.vallera.pos.start;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.DirectoryWalker;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.AbstractFileFilter;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.settings.KabinetUtmSettings;
import ru.vallera.pos.settings.LicenseSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.start.StartProductInfo;
import ru.cynelin.start.services.WindowsDaemonUtils;
import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.start.services.comproxy.ComProxyService;
import ru.cynelin.start.services.db.DBService;
import ru.cynelin.start.services.db.init.DatabaseCreator;
import ru.cynelin.start.services.driver.VikiDriverService;
import ru.cynelin.start.updater.utils.ArchiveHelper;
import ru.cynelin.start.updater.utils.BackupFileVisitor;
import ru.cynelin.start.updater.utils.BackupVisitor;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.Now;

public class StartDebugLogSaver
{
	private static final Logger log = LoggerFactory.getLogger( StartDebugLogSaver.class );

	/**
	 * Single shared instance; the class keeps no mutable state, so concurrent callers still share
	 * the one staging folder below.
	 */
	private static final StartDebugLogSaver instance = new StartDebugLogSaver();
	/**
	 * Staging folder, relative to the working directory, where copies are gathered before
	 * archiving; saveLogs empties it before and after each run.
	 */
	public static final Path logsDirPath = Paths.get( "..", "debuginfo" );

	/**
	 * Formats the timestamp that starts every archive name.
	 */
	private final Pattern dateTimeFormatter = Pattern.YYMMDDHHMM;

	public static StartDebugLogSaver getInstance()
	{
		return instance;
	}

	/**
	 * Archive name is the formatted current time, an underscore, and the last six characters of
	 * the license UUID, e.g. a UUID ending in "a1b2c3" gives "<time>_a1b2c3.cslog"; a null UUID
	 * gives "000000" instead.
	 */
	public Path saveLog( Consumer<String> message, Predicate<Void> interrupt ) throws CashException
	{
		LicenseSettings settings = SettingsManager.getSettings( LicenseSettings.class );
		String dateTime = Now.localDateTime().format( dateTimeFormatter.formatter() );
		UUID uuid = settings.getUUID();
		String serialNumber = uuid != null ? StringUtils.right( uuid.toString(), 6 ) : "000000";
		return saveLog( dateTime + '_' + serialNumber + ".cslog", message, interrupt );
	}

	/**
	 * CancellationException is rethrown untouched so callers can tell a user abort from a failure;
	 * any other exception is logged and wrapped in CashException with the same message.
	 */
	private Path saveLog( String name, Consumer<String> message, Predicate<Void> interrupt ) throws CashException
	{
		try
		{
			return saveLogs( name, message, interrupt );
		}
		catch( CancellationException e )
		{
			throw e;
		}
		catch( Exception e )
		{
			log.error( "Error on save logs", e);
			throw new CashException( e.getMessage(), e );
		}
	}

	/**
	 * Writes start.dump into the database backup folder; dump errors are thrown.
	 */
	public void saveDatabaseBackup( Consumer<String> message, Predicate<Void> interrupt ) throws IOException
	{
		// The backup folder must exist before the dump file can be written into it.
		Files.createDirectories( DatabaseCreator.DB_BACKUP_DIR );
		saveDatabaseBackup( DatabaseCreator.DB_BACKUP_DIR, message, interrupt, true );
	}

	/**
	 * Dumps the database to start.dump under pathToSave. When no DBService bean exists, it only
	 * logs a warning and writes nothing. Cancellation always propagates; other exceptions are
	 * rethrown only if throwException is true, otherwise logged so the caller can carry on.
	 */
	public void saveDatabaseBackup( final Path pathToSave, final Consumer<String> message, final Predicate<Void> interrupt, boolean throwException )
	{
		try
		{
			final DBService db = VikiBundleManager.getBean( DBService.class );
			if( db != null )
			{
				message.accept( V.L( "Shifts.DBBackupSpinner" ) );
				db.dumpDatabase( pathToSave.resolve( "start.dump" ), interrupt );
			}
			else
			{
				log.warn( "Error on dump db: no DBService instance" );
			}
		}
		catch( CancellationException e1 )
		{
			throw e1;
		}
		catch( Exception e2 )
		{
			log.error( "Error on dump db", e2 );
			if( throwException )
			{
				throw e2;
			}
		}
	}

	/**
	 * Returns the path of the finished archive in the exchange catalog. Steps run in order:
	 * prepare folders, dump, copy files, write info files, delete old archives, pack, move.
	 */
	private Path saveLogs( String logsName, Consumer<String> message, Predicate<Void> interrupt ) throws Exception
	{
		Path exchangePath = StartConstants.EXCHANGE_CATALOG;
		if( !Files.exists( exchangePath ) )
		{
			Files.createDirectories( exchangePath );
		}
		Files.createDirectories( logsDirPath );
		// Removes leftovers of an earlier run so the archive holds only this run's data.
		FileUtils.cleanDirectory( logsDirPath.toFile() );

		// Dump errors are swallowed here (false) so a broken database still leaves the other
		// diagnostics collectable.
		saveDatabaseBackup( logsDirPath, message, interrupt, false );
		message.accept( "Копирование данных" );
		backupFiles( interrupt );

		String version;
		try
		{
			// A failure to read product info does not abort collection; the error text is written
			// into the version file instead.
			version = StartProductInfo.getInstance().toString();
		}
		catch( Exception e )
		{
			log.error( "Error on save version", e );
			version = "Error on save version: " + e.getMessage();
		}
		// The model file holds the device enum's name, one line.
		Files.write( logsDirPath.resolve( "model" ), Collections.singletonList( DeviceInfo.getInfo().getVikiDevice().name() ) );
		Files.write( logsDirPath.resolve( "version" ), Collections.singletonList( version ) );

		// Stays empty; nothing is added to it before archiving.
		Set<String> ignored = new HashSet<>();
		Path tempBackup = Paths.get( "..", logsName );
		Path resultBackup = exchangePath.resolve( logsName );
		try
		{
			// A null directory filter keeps the search to the exchange catalog's top level; every
			// earlier .cslog there is deleted, and failures are only logged.
			Collection<File> files = FileUtils.listFiles( exchangePath.toFile(), FileFilterUtils.suffixFileFilter( ".cslog" ), null );
			for( File file : files )
			{
				FileUtils.forceDelete( file );
			}
		}
		catch( Exception e )
		{
			log.error( "Exception on force delete old logs", e );
		}
		try
		{
			message.accept( "Архивирование данных" );
			// The archive is built at ../<name>, outside the exchange catalog, and moved in only
			// when complete, so a partly written archive never sits under the result name.
			ArchiveHelper.tarGzipPath( logsDirPath.toString(), ignored, tempBackup.toString(), interrupt );
			// Files.move without REPLACE_EXISTING fails on an existing target, hence the delete
			// first.
			Files.deleteIfExists( resultBackup );
			message.accept( "Подготовка данных" );
			Files.move( tempBackup, resultBackup );
			return resultBackup;
		}
		catch( Exception e )
		{
			// On any failure, including cancellation, the temporary archive is removed before the
			// exception propagates.
			Files.deleteIfExists( tempBackup );
			throw e;
		}
		finally
		{
			try
			{
				// Empties the staging folder whether archiving succeeded or not; errors here are
				// only logged.
				FileUtils.cleanDirectory( logsDirPath.toFile() );
			}
			catch( Exception e )
			{
				log.error( "", e );
			}
		}
	}

	/**
	 * Copies each diagnostic source into the staging folder, mostly under a path that mirrors its
	 * location; missing sources are skipped and copy errors logged, so one bad item does not stop
	 * the rest.
	 */
	private void backupFiles( Predicate<Void> interrupt )
	{
		backupCatalog( Paths.get( "config" ), interrupt );
		backupCatalog( Paths.get( "banks" ), interrupt );
		backupCatalog( Paths.get( "logs" ), interrupt );
		Path parentCatalog = Paths.get( ".." );
		backupCatalogFrom( parentCatalog, Paths.get( "importdata" ), interrupt );
		backupCatalogFrom( StartConstants.EXCHANGE_CATALOG, Paths.get( "WARRANT" ), interrupt );
		backupCatalogFrom( StartConstants.EXCHANGE_CATALOG, Paths.get( "advertisement" ), interrupt );
		backupCatalogFrom( StartConstants.EXCHANGE_CATALOG, Paths.get( "export" ), interrupt );
		backupCatalogFrom( parentCatalog.resolve( ".." ), Paths.get( "licenses" ), interrupt );
		// E.g. ../crystal-conf/logs is copied to debuginfo/crystal-conf/logs.
		backupCatalogFrom( parentCatalog, Paths.get( "crystal-conf", "logs" ), interrupt );
		backupFileFrom( parentCatalog, Paths.get( "crystal-conf", "update.status" ), interrupt );

		if( SystemUtils.IS_OS_WINDOWS )
		{
			backupFileFrom( parentCatalog, Paths.get( "downloads", "cynelin_updater", "Дримкас Обновление.log" ), interrupt );
		}

		backupCatalog( Paths.get( "modules" ), ".jar", interrupt );
		backupFile( Paths.get( "version.properties" ), interrupt );
		backupFile( Paths.get( "debug" ), interrupt );
		backupFile( Paths.get( "develop" ), interrupt );
		backupFile( Paths.get( "cashreg_config.ini" ), interrupt );
		// Copies only top-level *.log files of the working directory into the staging root.
		backupFile( Paths.get( "" ), new WildcardFileFilter( "*.log" ), interrupt );
		// log.txt from the working directory lands in banks/skypos/linux_arm on Linux and
		// banks/skypos/windows elsewhere.
		backupFile( Paths.get( "log.txt" ), Paths.get( "banks", "skypos", SystemUtils.IS_OS_LINUX ? "linux_arm" : "windows" ), interrupt );

		Path rootCatalog = Paths.get( "/" );
		backupFileFrom( rootCatalog, Paths.get( "etc", "device_info.properties" ), interrupt );
		backupFileFrom( rootCatalog, Paths.get( "tmp", "postgres-start.log" ), interrupt );
		backupFileFrom( rootCatalog, Paths.get( "tmp", "cash-start.log" ), interrupt );

		Path kabinetUTMPath = SettingsManager.getSettings( KabinetUtmSettings.class ).getServicePath();
		String kabinetUTMFolder = kabinetUTMPath.getFileName().toString();
		// The settings file goes to debuginfo/<folder>, and the logs and database catalogs go to
		// debuginfo/<folder>/logs and debuginfo/<folder>/database, where <folder> is the last
		// element of the configured service path.
		backupFile( kabinetUTMPath.getParent().resolve( kabinetUTMFolder ).resolve( "application.settings" ), Paths.get( kabinetUTMFolder ), interrupt );
		backupCatalogFrom( kabinetUTMPath.getParent(), Paths.get( kabinetUTMFolder, "logs" ), interrupt );
		backupCatalogFrom( kabinetUTMPath.getParent(), Paths.get( kabinetUTMFolder, "database" ), interrupt );

		Path ksl = Paths.get( "KSL" );

		if( SystemUtils.IS_OS_LINUX )
		{
			backupCatalogTo( Paths.get( "/etc", "udev", "rules.d" ), Paths.get( "Linux", "rules.d" ), interrupt );
			// The visitor returns true for every non-directory whose extension is not "rules", as
			// its ignoreForBackup answer.
			backupCatalogTo( parentCatalog.resolve( "dbbackup" ), Paths.get( "rules_backup" ),
					( p, a ) -> !a.isDirectory() && !FilenameUtils.isExtension( p.getFileName().toString(), "rules" ), interrupt );

			// Returns true for regular files whose names do not end in .log; used for the l and
			// logs catalogs below.
			BackupVisitor utmLogVisitor = ( path, attrs ) -> attrs.isRegularFile() && !path.getFileName().toString().endsWith( ".log" );

			Path TCE = Paths.get( "/mnt", "data", "tce" );

			Stream.of( "utm", "updater", "monitoring" )
					.forEach( path -> backupFileFrom( TCE, Paths.get( "egais", "usr", "bin", path ), interrupt ) );

			List<String> utmApps = Arrays.asList( "transport", "updater", "monitoring" );
			utmApps.forEach( app -> {
				backupCatalogFrom( TCE, Paths.get( "egais", "utm", app, "l" ), utmLogVisitor, interrupt );
				backupCatalogFrom( TCE, Paths.get( "egais", "utm", app, "logs" ), utmLogVisitor, interrupt );
				backupCatalogFrom( TCE, Paths.get( "egais", "utm", app, "conf" ), interrupt );
				backupCatalogFrom( TCE, Paths.get( "egais", "tokens", "jacarta", "utm", app, "conf" ), interrupt );
				backupCatalogFrom( TCE, Paths.get( "egais", "tokens", "rutoken", "utm", app, "conf" ), interrupt );
			} );

			backupFile( Paths.get( "bin", "armhf", "ksl.log" ), ksl, interrupt );
		}
		else
		{
			try
			{
				// The Windows service lookup may fail or return null; any exception is logged as a
				// warning and collection goes on with ksl.log.
				Path utmPath = WindowsDaemonUtils.getServicePath( VikiBundleManager.getBean( CommandLine.class ), "Transport", "utm.exe" );
				if( utmPath != null && Files.exists( utmPath ) )
				{
					Path transporter = utmPath.getParent();
					backupCatalogTo( transporter.resolve( "l" ), Paths.get( "egais", "l" ), interrupt );
					backupCatalogTo( transporter.resolve( "conf" ), Paths.get( "egais", "conf" ), interrupt );
					backupCatalogTo( transporter.resolve( "bin" ), Paths.get( "egais", "bin" ), interrupt );
				}
			}
			catch( Exception e )
			{
				log.warn( "Can't detect UTM or ComProxy path", e );
			}
			backupFile( Paths.get( "bin", "win", "ksl.log" ), ksl, interrupt );
		}

		// Runs only when a ComProxy bean is registered and its service path exists; logs, jar and
		// ini files go under ComProxy in the staging folder.
		VikiBundleManager.getBeanOptional( ComProxyService.class ).ifPresent( service -> {
			Path servicePath = service.getServicePath();
			if( servicePath != null && Files.exists( servicePath ) )
			{
				Path backupCatalog = Paths.get( "ComProxy" );
				backupCatalogTo( servicePath.resolve( "logs" ), backupCatalog.resolve( "logs" ), interrupt );
				backupFile( servicePath.resolve( "ComProxy.jar" ), backupCatalog, interrupt );
				backupFile( servicePath.resolve( "ComProxy.ini" ), backupCatalog, interrupt );
				if( Files.exists( servicePath.resolve( "socat.ini" ) ) )
				{
					backupFile( servicePath.resolve( "socat.ini" ), backupCatalog, interrupt );
				}
			}
		} );

		// Only the logs catalog is copied for VikiDriver, under VikiDriver/logs.
		VikiBundleManager.getBeanOptional( VikiDriverService.class ).ifPresent( service -> {
			Path servicePath = service.getServicePath();
			if( servicePath != null && Files.exists( servicePath ) )
			{
				Path backupCatalog = Paths.get( "VikiDriver" );
				backupCatalogTo( servicePath.resolve( "logs" ), backupCatalog.resolve( "logs" ), interrupt );
			}
		} );

	}

	/**
	 * Keeps the source's relative parent as the target folder: with parentCatalog "/" and
	 * relSource "tmp/cash-start.log", /tmp/cash-start.log is copied to
	 * debuginfo/tmp/cash-start.log; a bare file name goes to the staging root.
	 */
	private void backupFileFrom( Path parentCatalog, Path relSource, Predicate<Void> interrupt )
	{
		Path parent = relSource.getParent();
		backupFile( parentCatalog.resolve( relSource ), parent != null ? parent : Paths.get( "" ), interrupt );
	}

	private void backupFile( Path source, Predicate<Void> interrupt )
	{
		backupFile( source, Paths.get( "" ), interrupt );
	}

	/**
	 * Missing sources return quietly before the interrupt check. Files.copy without options fails
	 * if the target file already exists, and that error is only logged.
	 */
	private void backupFile( Path source, Path targetPath, Predicate<Void> interrupt )
	{
		if( !Files.exists( source ) )
		{
			return;
		}

		if( interrupt.test( null ) )
		{
			throw new CancellationException( "Операция прервана" );
		}

		Path target = logsDirPath.resolve( targetPath );

		try
		{
			Files.createDirectories( target );
			Files.copy( source, target.resolve( source.getFileName() ) );
		}
		catch( Exception e )
		{
			log.error( "Unable to backup path {} {}", source, e.getMessage() );
		}
	}

	private void backupFile( Path source, AbstractFileFilter fileFilter, Predicate<Void> interrupt )
	{
		backupFile( source, fileFilter, Paths.get( "" ), interrupt );
	}

	/**
	 * Walks source to depth 1, following links; the walk also yields source itself. Each entry
	 * whose file name passes fileFilter is copied flat into the target folder.
	 */
	private void backupFile( Path source, AbstractFileFilter fileFilter, Path targetPath, Predicate<Void> interrupt )
	{
		if( !Files.exists( source ) )
		{
			return;
		}

		if( interrupt.test( null ) )
		{
			throw new CancellationException( "Операция прервана" );
		}

		Path target = logsDirPath.resolve( targetPath );

		try
		{
			Files.createDirectories( target );
			try( Stream<Path> files = Files.walk( source, 1, FileVisitOption.FOLLOW_LINKS ) )
			{
				for( Path file : files
						.filter( path -> fileFilter.accept( path.getFileName().toFile() ) )
						.collect( Collectors.toList() ) )
				{
					Files.copy( file, target.resolve( file.getFileName() ) );
					if( interrupt.test( null ) )
					{
						throw new CancellationException( "Операция прервана" );
					}
				}
			}
		}
		catch( Exception e )
		{
			log.error( "Unable to backup path {} {}", source, e.getMessage() );
		}
	}

	private void backupCatalog( Path path, Predicate<Void> interrupt )
	{
		backupCatalogTo( path, path, interrupt );
	}

	private void backupCatalogTo( Path path, Path relatedTarget, Predicate<Void> interrupt )
	{
		backupCatalogTo( path, relatedTarget, null, interrupt );
	}

	/**
	 * Wraps the suffix in StartBackupVisitor, used as the visitor when the catalog is walked.
	 */
	private void backupCatalog( Path path, String filter, Predicate<Void> interrupt )
	{
		backupCatalogTo( path, path, new StartBackupVisitor( filter ), interrupt );
	}

	private void backupCatalogFrom( Path parentCatalog, Path relSource, Predicate<Void> interrupt )
	{
		backupCatalogFrom( parentCatalog, relSource, null, interrupt );
	}

	/**
	 * The target mirrors relSource: ("..", "importdata") copies ../importdata to
	 * debuginfo/importdata.
	 */
	private void backupCatalogFrom( Path parentCatalog, Path relSource, BackupVisitor visitor, Predicate<Void> interrupt )
	{
		backupCatalogTo( parentCatalog.resolve( relSource ), relSource, visitor, interrupt );
	}

	/**
	 * A null visitor is passed on to BackupFileVisitor unchanged. Cancellation escapes as
	 * CancellationException; any other error is logged and the method returns normally.
	 */
	private void backupCatalogTo( Path source, Path relatedTarget, BackupVisitor visitor, Predicate<Void> interrupt )
	{
		if( !Files.exists( source ) )
		{
			return;
		}

		if( interrupt.test( null ) )
		{
			throw new CancellationException( "Операция прервана" );
		}

		Path target = logsDirPath.resolve( relatedTarget );

		try
		{
			Files.createDirectories( target );

			BackupFileVisitor bfv = new BackupFileVisitor( source, target, visitor ).setInterrupt( interrupt );
			Files.walkFileTree( source, bfv );

		}
		catch( CancellationException e )
		{
			throw e;
		}
		catch( DirectoryWalker.CancelException e )
		{
			// A commons-io CancelException raised during the walk is turned into the same
			// CancellationException the other helpers throw.
			throw new CancellationException( "Операция прервана" );
		}
		catch( Exception e )
		{
			log.error( "Unable to backup path {} {}", source, e.getMessage() );
		}
	}

	/**
	 * Visitor that answers by file-name suffix; its backup and restore callbacks do nothing.
	 */
	private static class StartBackupVisitor implements BackupVisitor
	{
		private final String filter;

		StartBackupVisitor( String filter )
		{
			this.filter = filter;
		}

		@Override
		public boolean ignoreForBackup( Path path, BasicFileAttributes attr )
		{
			// True when the path string ends with the suffix, e.g. "modules/a.jar" with ".jar".
			return path.toString().endsWith( filter );
		}

		@Override
		public void onBackup( Path backupDir )
		{

		}

		@Override
		public void onRestore( Path backupDir )
		{

		}
	}

}
