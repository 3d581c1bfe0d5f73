package brariza.framework.build.antsupport.svn;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

/**
 * Subversion 저장소에서 최신 버전을 가져오는 ant task
 * - outputProperty : 최신 버전번호를 지정할 properti 명
 * - username : svn 저장소 접속 아이디
 * - password : 접속 암호
 * - url: svn 저장소 url 주소
 */
public class SvnVersionTaker extends Task
{
    private String username;
    private String password;
    private String url;
    /**
     * Defaults to version.number when the task sets no outputProperty.
     */
    private String outputProperty = "version.number";
    
    /**
     * @return Returns the outputProperty.
     */
    public String getOutputProperty()
    {
        return this.outputProperty;
    }
    /**
     * @param outputProperty The outputProperty to set.
     */
    public void setOutputProperty(String outputProperty)
    {
        this.outputProperty = outputProperty;
    }
    /**
     * @return Returns the username.
     */
    public String getUsername()
    {
        return this.username;
    }
    /**
     * @param username The username to set.
     */
    public void setUsername(String username)
    {
        this.username = username;
    }
    /**
     * @return Returns the password.
     */
    public String getPassword()
    {
        return this.password;
    }
    /**
     * @param password The password to set.
     */
    public void setPassword(String password)
    {
        this.password = password;
    }
    /**
     * @return Returns the url.
     */
    public String getUrl()
    {
        return this.url;
    }
    /**
     * @param url The url to set.
     */
    public void setUrl(String url)
    {
        this.url = url;
    }

    public void execute() throws BuildException
    {
        // All three attributes are checked before connecting, so a missing one fails without any
        // network access.
        if(this.username==null) throw new BuildException("attribute username must not be null");
        if(this.password==null) throw new BuildException("attribute password must not be null");
        if(this.url==null) throw new BuildException("attribute url must not be null");
        
        // Registers the DAV factory so http and https URLs can be opened; other schemes need their
        // own factory set up.
        DAVRepositoryFactory.setup();

        SVNRepository repository = null;
        try
        {
            // The URL is parsed as already decoded, so it is given with plain characters rather
            // than percent escapes.
            repository = SVNRepositoryFactory.create(SVNURL.parseURIDecoded(this.url));

            ISVNAuthenticationManager authManager = SVNWCUtil.createDefaultAuthenticationManager(this.username, this.password);
            repository.setAuthenticationManager(authManager);
            this.log("Connecting repository with url="+this.url);
            
            // Revision -1 asks for HEAD, so the revision of the root directory listing is the
            // repository's latest revision number.
            long revisionNumber = repository.getDir("", -1, false, null).getRevision();
            this.log("Setting "+this.outputProperty+" with the latest revision number "+revisionNumber);
            // setProperty overwrites any existing value, so a property of that name set earlier in
            // the build is replaced.
            this.getProject().setProperty(this.outputProperty, String.valueOf(revisionNumber));
        }
        catch (SVNException e)
        {
            e.printStackTrace();
            throw new BuildException("Exception has occurred fetching svn repository's latest version: ", e);
        }
        finally
        {
            if(repository!=null) repository.closeSession();
        }
    }
}
