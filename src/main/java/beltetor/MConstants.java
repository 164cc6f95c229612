package beltetor;

/*
 *  constants shared by the mock servers
 */
public interface MConstants
{
}
