/*
 * Logic record: a type, four region/number operand pairs and a result index.
 */
package nx.em;

public class LogicRecord {
	public short type;
	public short[] region = {0,0,0,0};
	public short[] nr = {0,0,0,0};
	public short resultIdx;
	
	public LogicRecord() {
		this.type = 0;
		this.resultIdx = 0;
	}

}
