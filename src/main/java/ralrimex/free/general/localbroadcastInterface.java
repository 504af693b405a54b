/*
 * Callbacks DataUpdateReceiver invokes per broadcast action; on checkUte it calls stopattendere
 * first, then checkUte if extras exist.
 */
package ralrimex.free.general;

public interface localbroadcastInterface 
{
	public void errore(final String message);
	public void connection_change();
	public void changecred();
	public void changedownload();
	public void stato_change();
	public void updateDownload(String idDownload,String link);
	public void stopattendere();
	public void checkUte(boolean result);
}
