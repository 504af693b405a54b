/*
 * Holds one file's URL, name, size, offline flag and cookie; set copies all five from another
 * instance.
 */
package ralrimex.free.general;

public class fileinfo 
{
	public String url;
	public String nome;
	public long size;
	public boolean offline;
	public String cookie;
	public void set(fileinfo info)
	{
		url=info.url;
		nome=info.nome;
		size=info.size;
		offline=info.offline;
		cookie=info.cookie;
	}
}
