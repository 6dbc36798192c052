/*
 * Runs the frame's renderEffect off the event thread. When that returns, done runs on the event
 * thread and calls cancelRender before onRenderDone.
 */
import javax.swing.SwingWorker;

final class SolverWorker extends SwingWorker<Object, Object> {             

	ImageEditorFrame frame=null;
	private ImageEditorFrame owner = null;
	
	SolverWorker (ImageEditorFrame owner) {		
		super();
		this.owner = owner; 		
	}	         		
	
	@Override
	protected final void done() {	
		owner.cancelRender();
	    owner.onRenderDone();
	}	
		
	@Override
	public final Object doInBackground() { 
		owner.renderEffect();    	
		return "ok";	
	}	       
}
