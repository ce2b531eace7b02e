/*
 * Predicts the player's next route cells from learned transitions in PlayerRoutineMemory and
 * records each decision so it can be printed as a debug trace. It first checks that there is a
 * current cell, a previous cell, a recent enough movement and a learned edge between them. If all
 * hold, it walks forward up to MAX_LOOKAHEAD cells. At each cell it rates the outgoing edges and
 * follows the first learned, direction-compatible one whose share of the compatible score reaches
 * MIN_CONFIDENCE. The prediction's confidence is the lowest such share met along the walk.
 */
package com.calrozo.dontletitlearn.engine.mind.routine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class RoutinePredictor {
    /**
     * directionPenalty is only ever 0.0 or 1.0 as trace builds it, so compatible means the edge
     * neither backtracks, revisits a cell nor reverses direction.
     */
    public record Candidate(RouteCell from,RouteCell to,PlayerRoutineMemory.Usage usage,double recency,double score,long directionDot,double directionPenalty,String status) {
        public boolean compatible(){return directionPenalty>0.0;}
        public boolean learned(){return usage.count()>=RoutineConfig.MIN_OBSERVATIONS;}
    }
    public record Step(int index,RouteCell previous,RouteCell current,List<Candidate> candidates,double allOutgoingScore,double forwardScore,RouteCell selected,double confidence,String reason) {}
    public record Trace(RouteCell previous,RouteCell current,int deltaX,int deltaZ,long now,long lastMovement,long directionAge,PlayerRoutineMemory.Usage incoming,List<Step> steps,PlayerRoutineMemory.Prediction prediction) {
        /**
         * Renders the trace as text lines: context, timing, the incoming edge, then one header,
         * one line per candidate and one summary line per step, and finally the prediction.
         */
        public List<String> lines(){
            List<String> out=new ArrayList<>();
            out.add("Predictor context: previous="+previous+"; current="+current+"; deltaX="+deltaX+"; deltaZ="+deltaZ+"; direction="+direction(deltaX,deltaZ));
            out.add("Direction time: now="+now+"; lastMovement="+lastMovement+"; age="+directionAge+"; expires after=200 ticks");
            out.add("Incoming "+previous+" -> "+current+": "+(incoming==null?"MISSING":usage(incoming,now)));
            for(Step step:steps){
                out.add("Step "+step.index()+": previous="+step.previous()+"; current="+step.current());
                for(Candidate c:step.candidates())out.add("  "+c.from()+" -> "+c.to()+": "+usage(c.usage(),now)+"; dot="+c.directionDot()+"; directionPenalty="+c.directionPenalty()+"; ["+c.status()+"]");
                out.add("  allOutgoingScore="+step.allOutgoingScore()+"; forwardScore="+step.forwardScore()+"; selected="+step.selected()+"; confidence="+step.confidence()+"; result="+step.reason());
            }
            out.add("Predictor result: "+prediction);
            return List.copyOf(out);
        }
        private static String usage(PlayerRoutineMemory.Usage usage,long now){return "transitionCount="+usage.count()+"; lastUsed="+usage.lastUsed()+"; recency="+RoutineConfig.recency(usage.lastUsed(),now)+"; weightedScore="+usage.score(now)+"; learned="+(usage.count()>=RoutineConfig.MIN_OBSERVATIONS);}
        private static String direction(int dx,int dz){return dx==0&&dz==0?"NONE":"("+Integer.signum(dx)+","+Integer.signum(dz)+")";}
    }
    private RoutinePredictor(){}

    public static Trace trace(PlayerRoutineMemory memory,long now){
        RouteCell current=memory.current(),previous=memory.previous();
        // Both deltas stay 0 when either cell is missing, so the direction prints as NONE.
        int dx=current==null||previous==null?0:current.x()-previous.x(),dz=current==null||previous==null?0:current.z()-previous.z();
        long directionAge=Math.max(0L,now-memory.lastMovement());
        PlayerRoutineMemory.Usage incoming=current==null||previous==null?null:memory.usage(previous,current);
        // The checks run in order and the first failing one names the result; only when all pass
        // is the forward walk attempted.
        String disconnected=current==null?"ROUTE_DISCONTINUITY":previous==null?"NO_PREVIOUS_CELL":
            directionAge>RoutineConfig.RECENT_DIRECTION_TICKS?"DIRECTION_CONTEXT_EXPIRED":
            incoming==null?"CURRENT_EDGE_UNLEARNED":null;
        if(disconnected!=null)return new Trace(previous,current,dx,dz,now,memory.lastMovement(),directionAge,incoming,List.of(),
            new PlayerRoutineMemory.Prediction(List.of(),0.0,disconnected));
        // visited starts with both known cells, so the walk can never loop back onto the edge the
        // player just took.
        List<RouteCell> future=new ArrayList<>();List<Step> steps=new ArrayList<>();Set<RouteCell> visited=new HashSet<>(List.of(current,previous));
        RouteCell at=current,behind=previous;double bottleneck=1.0;String terminal="NO_CONTINUATION";boolean ambiguous=false;
        for(int i=0;i<RoutineConfig.MAX_LOOKAHEAD;i++){
            List<Candidate> candidates=new ArrayList<>();
            for(PlayerRoutineMemory.Outgoing outgoing:memory.outgoing(at,now)){
                // dot product of the incoming step and the candidate step; negative means turning back
                RouteCell to=outgoing.to();long dot=(long)(at.x()-behind.x())*(to.x()-at.x())+(long)(at.z()-behind.z())*(to.z()-at.z());
                // The status keeps the first rule that matches, so a backtrack is reported as
                // BACKTRACK even if it is also under-observed.
                String status=to.equals(behind)?"BACKTRACK":visited.contains(to)?"VISITED_CELL":dot<0?"REVERSE_DIRECTION":outgoing.usage().count()<RoutineConfig.MIN_OBSERVATIONS?"MIN_USAGE_NOT_MET":"FORWARD";
                // An edge that is merely under-observed keeps penalty 1.0, so it stays compatible
                // and still adds to the forward total without being selectable.
                double penalty=to.equals(behind)||visited.contains(to)||dot<0?0.0:1.0;
                candidates.add(new Candidate(at,to,outgoing.usage(),RoutineConfig.recency(outgoing.usage().lastUsed(),now),outgoing.score(),dot,penalty,status));
            }
            double all=candidates.stream().mapToDouble(Candidate::score).sum();
            double total=candidates.stream().filter(Candidate::compatible).mapToDouble(Candidate::score).sum();
            // The first learned compatible edge is taken in the order memory.outgoing returns, not
            // by comparing scores here.
            Candidate selected=candidates.stream().filter(Candidate::compatible).filter(Candidate::learned).findFirst().orElse(null);
            // Example: compatible scores 3.0 (selected) and 1.0 give a ratio of 3.0/4.0 = 0.75.
            double ratio=selected==null||total<=0?0.0:selected.score()/total;
            String reason;
            if(candidates.isEmpty())reason="NO_CONTINUATION";
            else if(candidates.stream().noneMatch(Candidate::compatible))reason="ONLY_BACKTRACK_AVAILABLE";
            else if(selected==null)reason="MIN_USAGE_NOT_MET";
            else if(ratio<RoutineConfig.MIN_CONFIDENCE){
                long learned=candidates.stream().filter(Candidate::compatible).filter(Candidate::learned).count();
                // Setting ambiguous makes the final reason keep this terminal reason and report
                // the low bottleneck instead of 0.
                reason=learned>1?"AMBIGUOUS_FORWARD_BRANCH":"FORWARD_CONFIDENCE_TOO_LOW";ambiguous=true;
            }else reason="FORWARD_SELECTED";
            steps.add(new Step(i,behind,at,List.copyOf(candidates),all,total,selected==null?null:selected.to(),ratio,reason));
            // When the walk stops, the ratio lowers the bottleneck only if some edge was selected;
            // with none selected it stays as it was.
            if(selected==null||ratio<RoutineConfig.MIN_CONFIDENCE){terminal=reason;
                if(selected!=null)bottleneck=Math.min(bottleneck,ratio);break;}
            bottleneck=Math.min(bottleneck,ratio);future.add(selected.to());visited.add(selected.to());behind=at;at=selected.to();
        }
        // With nothing ambiguous, fewer than MIN_LOOKAHEAD cells still yields a result, marked
        // LOOKAHEAD_TOO_SHORT, unless no cell was found at all.
        String reason=ambiguous?terminal:future.size()>=RoutineConfig.MIN_LOOKAHEAD?"ROUTE_PREDICTION_AVAILABLE":
            future.isEmpty()?terminal:"LOOKAHEAD_TOO_SHORT";
        // An empty, non-ambiguous walk reports confidence 0 rather than the initial bottleneck of
        // 1.0.
        double confidence=future.isEmpty()&&!ambiguous?0.0:bottleneck;
        return new Trace(previous,current,dx,dz,now,memory.lastMovement(),directionAge,incoming,List.copyOf(steps),
            new PlayerRoutineMemory.Prediction(List.copyOf(future),confidence,reason));
    }
}
